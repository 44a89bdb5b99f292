package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.util.Utilities;

import java.io.File;
import java.util.ArrayList;

/** Periodically checks the unit versions of every organization.
 * 
 */
public class SolarNetUpgrader extends Thread
{
    private static final String LOG_ID = "UPGRADER";
    
    /**
     * Runs forever. Each minute the version check runs only while the file is absent; the file
     * works as a switch to pause it.
     */
    @Override
    public void run()
    {
        while(true)
        {
            try {
                Utilities.sleep(60_000);

                File f = new File("/home/operator/conditional_text_file.txt");

                for( Organization org : new ArrayList<Organization>(SolarNetServer.organizations.values()) )
                {
                    if( ! f.exists() )
                    {
                        org.checkUnitVersions();
                    }
                }
            }
            catch(Exception ex)
            {
                // Don't let an exception in one routine bring down the entire thread.
                Log.warn(LOG_ID, ex);
            }
        }
    }
}
