// Stand-in for Android-SerialPort-API's SerialPortFinder (not served here): lists the serial
// device nodes of this machine from the tty drivers the kernel names in /proc/tty/drivers.
package android.serialport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder {

    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // name, device root (e.g. /dev/ttyS), major, minor range, type
                String[] cols = line.trim().split("\\s+");
                if (cols.length < 5 || !"serial".equals(cols[cols.length - 1])) continue;
                File root = new File(cols[1]);
                File[] nodes = root.getParentFile() == null ? null : root.getParentFile().listFiles();
                if (nodes == null) continue;
                for (File node : nodes) {
                    if (node.getAbsolutePath().startsWith(root.getAbsolutePath())) {
                        paths.add(node.getAbsolutePath());
                    }
                }
            }
        } catch (IOException e) {
            // no /proc here: no serial devices known
        }
        return paths.toArray(new String[0]);
    }
}
