/*
 * The example host: does a host app's part and no more. It brings up the stand-ins the way the
 * world would be (two haptic devices, a streaming receiver on 127.0.0.1 and, with -Dmode=service,
 * the evribex service app), creates SdkRequestHandler(context, "example"), registers and plays the
 * tact file given by -Dtact and prints what happens. The README's start command runs it.
 */
package com.evribex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.evribex.bhapticsmanger.SdkRequestHandler;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;
import com.evribex.stubs.StandInEvribexService;
import com.evribex.stubs.StandInStreamReceiver;
import com.evribex.stubs.StandInTactDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Names of the positions whose values are printed on each pass of the wait loop below.
     */
    private static final String[] POSITIONS = {"VestFront", "VestBack", "ForearmL", "ForearmR", "Head"};

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each name is "Tact" followed by a position, the form EvribexManager.onScan matches, so
        // "TactVest" is listed as Vest and "TactForearmL" as ForearmL.
        StandInTactDevice vest = new StandInTactDevice(app, "TactVest", "AA:00:00:00:00:01", 90);
        StandInTactDevice arm = new StandInTactDevice(app, "TactForearmL", "AA:00:00:00:00:02", 75);
        vest.advertise();
        arm.advertise();
        StandInStreamReceiver receiver = StandInStreamReceiver.listen("127.0.0.1");
        if ("service".equals(System.getProperty("mode"))) {
            StandInEvribexService.install(app);
        }

        SdkRequestHandler sdk = new SdkRequestHandler(app, "example");
        // Runs whatever has been queued on the main looper, so work the handler posted while it
        // was being built is done before isLegacyMode is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("mode: " + (sdk.isLegacyMode() ? "in-process" : "service"));

        // Paths.get throws when -Dtact is not set, and readAllBytes throws when the file cannot be
        // read.
        String tact = new String(Files.readAllBytes(Paths.get(System.getProperty("tact"))), StandardCharsets.UTF_8);
        sdk.register("sample", tact);
        System.out.println("registered: " + sdk.isRegistered("sample"));
        // In the order of HapticPlayer.submitRegistered's parameters, this plays "sample" under
        // the key "sample" with intensity 1, duration 1 and both offsets 0.
        sdk.submitRegistered("sample", "sample", 1, 1, 0, 0);
        sdk.toggleStreamingEnable();
        long start = System.currentTimeMillis();
        // Polls every 100 ms until nothing plays, printing the elapsed milliseconds and the values
        // of each position.
        while (sdk.isAnythingPlaying()) {
            System.out.println((System.currentTimeMillis() - start) + " ms");
            for (String position : POSITIONS) {
                System.out.println(String.format("  %-9s %s", position, Arrays.toString(sdk.getPositionStatus(position))));
            }
            Thread.sleep(100);
        }

        for (SimpleEvribexDevice device : sdk.getDeviceList()) {
            System.out.println("device " + device.getName() + " " + device.getAddress() + " position " + device.getPosition()
                    + " connected " + device.isConnected() + " battery " + device.getBattery()
                    + " audio jack " + device.isAudioJackIn());
        }
        for (StreamHost host : sdk.getStreamingHosts()) {
            System.out.println("streaming host " + host.getIp() + " connected " + host.isConnected());
        }
        // The frame and message counts show how much reached the vest, the arm device and the
        // receiver during the run.
        System.out.println("frames: TactVest " + vest.frames().size() + ", TactForearmL " + arm.frames().size()
                + ", receiver " + receiver.messages().size());
        sdk.quit();
        receiver.stop(1000);
    }
}
