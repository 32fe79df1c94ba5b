/*
 * The start command: launches MainActivity under Robolectric, the app's host here, with the
 * garment stand-ins in range, and lets a person drive it with typed commands in place of a finger
 * (see README). Options: --no-ble, --no-adapter, --bluetooth-off, --no-permissions,
 * --location-off.
 */
package com.example.hc01.stubs;

import com.example.hc01.DEVICE_STATE;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class Start {
    public static void main(String[] args) {
        // Robolectric loads Session in a class loader of its own, so the options go by a property.
        System.setProperty("hc01.options", String.join(" ", args));
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        @Test
        public void run() throws Exception {
            List<String> options = Arrays.asList(System.getProperty("hc01.options", "").split(" "));
            // Without options the phone has BLE, an adapter with Bluetooth on, the permissions
            // granted and location on. Each option takes one of these away, and an unrecognised
            // option is simply ignored.
            Phone phone = new Phone(!options.contains("--no-ble"), !options.contains("--no-adapter"),
                    !options.contains("--bluetooth-off"), !options.contains("--no-permissions"),
                    !options.contains("--location-off"));
            phone.open();
            System.out.print(phone.screen());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            System.out.print("> ");
            while ((line = in.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("quit"))
                    break;
                try {
                    String said = command(phone, words);
                    if (said != null)
                        System.out.println(said);
                } catch (RuntimeException e) {
                    System.out.println("cannot: " + e.getMessage());
                }
                System.out.print(phone.screen());
                System.out.print("> ");
            }
        }
    }

    static String command(Phone phone, String[] words) throws Exception {
        switch (words[0]) {
            case "tap":
                phone.tap(words[1]);
                return null;
            case "cell":
                phone.tapItem("gv_device", Integer.parseInt(words[1]));
                return null;
            case "row":
                phone.tapItem(words[1].equals("conn") ? "list_device_connected" : "list_device_unconnected",
                        Integer.parseInt(words[2]));
                return null;
            case "swipe":
                phone.swipe(Integer.parseInt(words[1]), words[2].equals("left"));
                return null;
            case "seek":
                phone.seek(Integer.parseInt(words[1]));
                return null;
            case "wait":
                phone.waitSeconds(Double.parseDouble(words[1]));
                return null;
            case "allow":
            case "deny":
                return phone.answer(words[0].equals("allow"));
            case "reopen":
                phone.reopen();
                return null;
            case "recreate":
                phone.recreate();
                return null;
            case "screen":
            case "":
                return null;
            case "shot":
                phone.screenshot(words[1]);
                return "saved " + words[1];
            case "add":
                phone.units.add(new WarmerUnit(String.format("C4:00:00:00:01:%02X", phone.units.size()),
                        String.join(" ", Arrays.copyOfRange(words, 2, words.length)), Integer.parseInt(words[1], 16)));
                return units(phone);
            case "away":
            case "near":
                phone.units.get(Integer.parseInt(words[1]) - 1).setInRange(words[0].equals("near"));
                phone.idle();
                return units(phone);
            case "fault":
                WarmerUnit unit = phone.units.get(Integer.parseInt(words[1]) - 1);
                unit.fault = !unit.fault;
                return units(phone);
            case "units":
                return units(phone);
            default:
                return "commands: tap ID | cell N | row conn|scan N | swipe N left|right | seek DEGREES | wait SECONDS"
                        + " | allow | deny | reopen | recreate | screen | shot FILE.png | units | add TYPEHEX NAME | away N | near N"
                        + " | fault N | quit";
        }
    }

    static String units(Phone phone) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < phone.units.size(); i++) {
            WarmerUnit unit = phone.units.get(i);
            DEVICE_STATE s = unit.state;
            out.append(String.format("unit %d: %s %s type %04x%s%s%s; heaters %d, heating %s at %d (now %d), timer %s %d min (%d left)%n",
                    i + 1, unit.name, unit.address, unit.deviceType, unit.inRange ? "" : ", out of range",
                    unit.isConnected() ? ", connected" : "", unit.fault ? ", FAULT" : "", s.heaterMask,
                    s.tempEn ? "on" : "off", s.tempSet, s.tempCurr, s.timeEn ? "on" : "off", s.timeSet, s.timeLeft));
        }
        return out.toString().trim();
    }
}
