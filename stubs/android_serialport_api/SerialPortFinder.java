/*
 * Stand-in for the android_serialport_api library's SerialPortFinder, which no registry here
 * serves: only what FoxSec calls. It lists this machine's serial devices: for each serial driver
 * in /proc/tty/drivers (the system property serialport.drivers names another such file), the
 * files under /dev that start with its device root.
 */
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder {

    public String[] getAllDevicesPath() {
        List<String> devices = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("serialport.drivers", "/proc/tty/drivers")))) {
                // name, device root, major, minor range, type
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 5 || !fields[fields.length - 1].equals("serial")) {
                    continue;
                }
                File root = new File(fields[1]);
                File[] files = root.getParentFile().listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    if (file.getName().startsWith(root.getName())) {
                        devices.add(file.getAbsolutePath());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        devices.sort(null);
        return devices.toArray(new String[0]);
    }
}
