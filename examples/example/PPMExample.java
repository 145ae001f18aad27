/*
 * Runs a PPM on USB from start to end: lists the PPMs, connects to the one named by the first
 * argument or else the first listed, prints its identity, switches power on, sets the 5V rail and
 * averaging, then streams for half a second. It then prints up to five stream entries, stops the
 * stream, prints the first three samples of each channel of the dump, and disconnects.
 */
package example;

import java.nio.IntBuffer;
import java.util.ArrayList;

import src.com.quarch.torridon.EnumPPMAverage;
import src.com.quarch.torridon.QuarchPPM;

/** The torridon library in use: a PPM on USB is listed, connected, set up, streamed, dumped and disconnected */
public class PPMExample {

    public static void main(String[] args) throws InterruptedException {
        ArrayList<String> ppms = QuarchPPM.listPPMs();
        System.out.println("PPMs: " + ppms);
        String serial = (args.length > 0) ? args[0] : ppms.get(0);

        QuarchPPM ppm = new QuarchPPM(serial);
        ppm.FetchIDNInfo();
        for (String line : ppm.getTitledIDNStrings()) {
            System.out.println(line);
        }

        ppm.setPowerState(true);
        System.out.println("Power: " + (ppm.getPowerState() ? "on" : "off"));
        ppm.setV5VoltageSetting(4800);
        System.out.println("5V rail: " + ppm.getV5VoltageSetting() + " mV");
        ppm.setAveraging(EnumPPMAverage.AVE_16);
        System.out.println("Averaging: " + ppm.getAveraging());

        ppm.startStream();
        // The wait lets stream entries build up before polling; an entry that has not arrived yet
        // comes back as null and is skipped.
        Thread.sleep(500);
        for (int i = 0; i < 5; i++) {
            int[] entry = ppm.DataBuffer.poll();
            if (entry != null) System.out.println("Stream: 5V " + entry[0] + " mV " + entry[1] + " uA, 12V " + entry[2] + " mV " + entry[3] + " uA");
        }
        ppm.stopStream();

        QuarchPPM.DataSet data = ppm.getData();
        System.out.println("Dump: " + data.size() + " samples every " + data.Timebase + " us");
        for (int c = 0; c < data.data.length; c++) {
            IntBuffer channel = data.data[c];
            System.out.println(data.Name[c] + ": " + channel.get(0) + " " + channel.get(1) + " " + channel.get(2));
        }

        ppm.disconnect();
        // Ends the program even while other threads are still running.
        System.exit(0);
    }
}
