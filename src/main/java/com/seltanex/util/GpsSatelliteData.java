/*
 * Keeps per-satellite elevation, azimuth and signal-to-noise values taken from comma-separated
 * NMEA satellites-in-view sentences, and renders them as a text chart. updateFromNmeaLine parses
 * one sentence into the satellites array, which is indexed by satellite number. It then
 * invalidates entries that were not refreshed within the last few sentences, and toString lists
 * only entries still marked valid. Only the sized constructor allocates the satellites array, so
 * updates and toString need an instance built that way.
 */
package com.seltanex.util;

import com.seltanex.info.Log;

public class GpsSatelliteData
{
    private static final String LOG_ID                   = "GPS_SAT_DATA";

    /**
     * Total satellites in view, as reported by field 3 of the most recently parsed sentence.
     */
    public int                  satellitesInView         = 0;
    public Satellite[]          satellites;

    /**
     * Count of sentences parsed so far; each Satellite records this count at its last update so
     * its staleness can be measured.
     */
    private int                 lineNumber               = 0;

    public static class Satellite
    {
        boolean valid     = false;
        public int     elevation = -1;
        public int     azimuth   = -1;
        public int     snr       = -1;

        private int    line_number;
    }

    public GpsSatelliteData()
    {

    }

    public GpsSatelliteData(int num_sats)
    {
        satellites = new Satellite[num_sats];
        for (int i = 0; i < num_sats; i++) {
            satellites[i] = new Satellite();
        }
    }

    public void updateFromNmeaLine(String line) throws NumberFormatException
    {
        try {
            int max_lines = 0;

            // Only the text before '*' is split. For "$GPGSV,3,1,11,03,..." parts[1] is 3
            // (sentences per cycle), parts[3] is 11, and the satellite groups start at parts[4]. A
            // line with no '*' makes substring throw, which the catch below reports.
            String[] parts = line.substring(0, line.indexOf('*')).split(",");

            satellitesInView = Integer.parseInt(parts[3]);
            max_lines = Integer.parseInt(parts[1]);

            // Each satellite takes four fields (number, elevation, azimuth, SNR); the bound skips
            // a trailing incomplete group.
            for (int i = 4; i + 3 < parts.length; i += 4) {
                int index = Integer.parseInt(parts[i]);
                // Satellite numbers at or beyond the array length are ignored.
                if(index < satellites.length)
                {
                    Satellite sat = satellites[index];
                    // An empty field keeps the value from an earlier sentence, or -1 if there was
                    // none.
                    if (!"".equals(parts[i + 1])) {
                        sat.elevation = Integer.parseInt(parts[i + 1]);
                    }
                    if (!"".equals(parts[i + 2])) {
                        sat.azimuth = Integer.parseInt(parts[i + 2]);
                    }
                    if (!"".equals(parts[i + 3])) {
                        sat.snr = Integer.parseInt(parts[i + 3]);
                    }
                    sat.valid = true;
                    sat.line_number = lineNumber;
                    // Out-of-range readings are logged, but the satellite still counts as valid.
                    if (sat.elevation > 90 || sat.snr > 99) {
                        Log.error(LOG_ID, "bad GPS line: " + line);
                    }
                }
            }

            lineNumber++;

            for (Satellite s : satellites) {
                // A satellite goes invalid once more than max_lines sentences have passed since
                // its update. With max_lines 3 and an update made while the count was 5, it stays
                // valid until the count reaches 9.
                if (Math.abs(lineNumber - s.line_number) > max_lines) {
                    s.valid = false;
                }
            }
        }
        catch (Exception ex) {
            // Any failure, including a bad number, ends parsing here and is only logged; fields
            // already written for earlier groups stay changed.
            Log.warn(LOG_ID, "bad GPS line: " + line);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder string = new StringBuilder();

        string.append("[");
        string.append(satellitesInView);
        string.append("]:\n");

        for (int i = 0; i < satellites.length; i++) {
            Satellite sat = satellites[i];
            if (sat.valid) {
                if (i < 10)
                    string.append(" ");
                string.append(i);
                string.append("");
                string.append(" <");
                if (sat.elevation < 10)
                    string.append(" ");
                string.append(sat.elevation);
                string.append(" (");
                if (sat.azimuth < 10)
                    string.append(" ");
                if (sat.azimuth < 100)
                    string.append(" ");
                string.append(sat.azimuth);
                string.append(" |");

                // Draws one '#' per 3 units of SNR, so 42 gives 14 marks followed by " (42)"; an
                // unset SNR of -1 gives no marks and no number.
                int count = sat.snr / 3;
                for (int j = 0; j < count; j++) {
                    string.append("#");
                }
                if (sat.snr > 0) {
                    string.append(" (");
                    string.append(sat.snr);
                    string.append(")");
                }
                string.append("\n");
            }
        }

        string.append("             =================================\n");

        return string.toString();
    }
}
