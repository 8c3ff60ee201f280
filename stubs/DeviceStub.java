/*
 * DeviceStub -- a stand-in for the device, not the device itself. It listens on 127.0.0.1, UDP
 * port 5200, and answers the client's plain text datagrams until it is stopped: "DISCOVER" with
 * "DEVICE", "TIME" with its own clock's date and time. Run it with: java stubs/DeviceStub.java
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DeviceStub {
    public static void main(String[] args) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(5200, InetAddress.getLoopbackAddress())) {
            System.out.println("Device stand-in listening on 127.0.0.1:5200");
            byte[] buffer = new byte[512];
            while (true) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                String text = new String(request.getData(), 0, request.getLength(),
                        StandardCharsets.UTF_8).trim();
                String answer = text.equals("DISCOVER") ? "DEVICE"
                        : text.equals("TIME") ? LocalDateTime.now().format(
                                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                        : null;
                if (answer != null) {
                    byte[] data = answer.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, request.getSocketAddress()));
                }
            }
        }
    }
}
