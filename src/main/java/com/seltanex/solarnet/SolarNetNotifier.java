/*
 * Batches text notifications per account and emails each batch as one message through an SMTP host
 * on localhost. notify queues a line on the account and, at normal priority, schedules a send
 * time. The run loop, started as a thread, scans every account of every organization about every
 * 10 seconds and sends the batches whose time has passed. shutDown ends the loop, and the loop
 * then signals a completion lock that shutDown waits on.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.util.WaitLock;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Sends notifications to users by email.
 * 
 */
public class SolarNetNotifier extends Thread
{
    public static final int PRIORITY_LEVEL_NORMAL = 0; // notification will be sent when the notification window expires.
    public static final int PRIORITY_LEVEL_HIGH = 1;  //notification will be sent immediately
    /**
     * Only whether a priority is above zero matters, so HIGH and CRITICAL behave alike.
     */
    public static final int PRIORITY_LEVEL_CRITICAL = 2;  //notification will be sent immediately
    
    private static final String LOG_ID = "NOTIFIER";
    
    /**
     * Volatile, so run sees the write from shutDown without locking.
     */
    private static volatile boolean shuttingDown = false;
    /**
     * run waits on this between passes, and shutDown notifies it to cut the wait short.
     */
    private final static Object sleepLock = new Object();
    private final static WaitLock completionLock = new WaitLock();
    
    /**
     * Throws on a null account, and nothing is queued for an account without an email. A
     * notificationSendingTime of -1 means nothing is scheduled. The first queued line sets it to
     * now plus the account's window, or 10000 ms when the window is zero or less, and later lines
     * keep that time. For example, with a 60000 ms window, every line added within that minute
     * goes out together.
     */
    public static void notify(UserAccount account, String message, int priority)
    {
        if(account == null)
            throw new IllegalArgumentException("The account may not be null.");
        
        synchronized(account)
        {
            if(account.email != null && !"".equals(account.email))
            {
                account.notifications.add(message);
                if(account.notificationSendingTime == -1)
                {
                    account.notificationSendingTime = System.currentTimeMillis() + (account.notificationWindowMillis > 0 ? account.notificationWindowMillis : 10000); // if we're told to wait for a window of time,
                    // wait for the time specified, otherwise wait 10 seconds in case more notifications come in before then.
                }
            }
        }
        
        // Any positive priority sends the whole queue now, including earlier normal-priority
        // lines; otherwise the account is saved with its new queue and time.
        if(priority > 0)
            sendNotifications(account);
        else
        {
            account.save();
        }
    }
    
    private static void sendNotifications(UserAccount account)
    {
        if(account.notifications.isEmpty())
            return;
        
        // For an account with no email, or one that is disabled, the queue is dropped and the
        // schedule reset instead of sending.
        if(account.email == null || "".equals(account.email) || !account.enabled)
        {
            account.notifications.clear();
            account.notificationSendingTime = -1;
            account.save();
            return;
        }
        
        StringBuilder sb = new StringBuilder();
        // Joining and clearing under the account lock keeps notify from adding a line between the
        // two steps. The account is saved with an empty queue before the mail goes out.
        synchronized(account)
        {
            for(String n : account.notifications)
            {
                sb.append(n);
                sb.append("\n");
            }
            
            account.notifications.clear();
            account.notificationSendingTime = -1;
            account.save();
        }
        
        String body = sb.toString();
        
        Properties props = new Properties();
        props.put("mail.host", "localhost");
        props.put("mail.smtp.host", "localhost");
        props.put("mail.smtp.port", "25");
        
        Session session = Session.getInstance(props);
        
        MimeMessage message = new MimeMessage(session);
        try 
        {
            message.setFrom(new InternetAddress("notifications@notifier.example"));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(account.email));
            message.setSubject("Notifications");
            message.setText(body);
            // A send failure is logged with the address and not rethrown.
            Transport.send(message);
        } catch (Exception ex) {
            Log.error(LOG_ID, account.email + ": ", ex);
        }
    }
    
    private static volatile boolean notifierRunning = false;
    
    @Override
    public void run()
    {
        notifierRunning = true;
        while(!shuttingDown)
        {
            try
            {
                for(Organization org : SolarNetServer.organizations.values())
                {
                    for(UserAccount user : org.getUserAccounts())
                    {
                        // Once shutDown is set during a pass, the remaining pending batches go out
                        // whatever their scheduled time.
                        if(user.notificationSendingTime != -1 && (user.notificationSendingTime < System.currentTimeMillis() || shuttingDown))
                        {
                            sendNotifications(user);
                        }
                    }
                }
                
                synchronized(sleepLock)
                {
                    // Waits at most 10 seconds; an exception here or in a send is logged and the
                    // loop goes on.
                    sleepLock.wait(10000);
                }
            } catch (Exception ex) {
                Log.error(LOG_ID, ex);
            }
        }
        
        completionLock.finish(true);
    }
    
    /**
     * Sets the flag, wakes the sleeping loop and, if run has started, waits on completionLock with
     * a bound of 5000.
     */
    public static void shutDown()
    {
        shuttingDown = true;
        synchronized(sleepLock)
        {
            sleepLock.notifyAll();
        }
        if(notifierRunning)
            completionLock.waitUntilFinished(5000);
    }
}
