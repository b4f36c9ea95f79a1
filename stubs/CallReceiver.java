// 替身：店里电脑上接收来电号码的程序拿不到，用这个单文件程序代替。
// 运行 java stubs/CallReceiver.java ：绑定 UDP 53526 端口，收到的每个数据报打印一行。
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class CallReceiver {
    public static void main(String[] args) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(53526)) {
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                System.out.println(new String(packet.getData(), 0, packet.getLength()));
            }
        }
    }
}
