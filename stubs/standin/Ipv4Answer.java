// Part of the computer-side peer stand-in (PcPeer): how it answers the IPv4 packets the phone's VPN sends,
// so traffic flows both ways without a real network behind it. ICMP echo request -> echo reply, UDP -> the
// same datagram back with addresses and ports swapped, TCP -> a reset (RST+ACK for a SYN), nothing for
// other protocols. Also builds test packets (ICMP echo request).
package standin;

/** answer(packet, length) and the small IPv4 helpers it uses. */
public final class Ipv4Answer {
    private Ipv4Answer() {
    }

    /** The reply to one IPv4 packet, or null when it gets none. */
    public static byte[] answer(byte[] packet, int length) {
        // A real IPv4 receiver discards a packet whose header checksum does not verify; this stub
        // never checks the incoming IP, ICMP, UDP or TCP checksums and answers any packet whose
        // version, header length and total length fit.
        if (length < 20 || (packet[0] & 0xf0) != 0x40) {
            return null;
        }
        int headerLength = (packet[0] & 0x0f) * 4;
        int total = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
        if (headerLength < 20 || total != length || total < headerLength) {
            return null;
        }
        int protocol = packet[9] & 0xff;
        if (protocol == 1 && total >= headerLength + 8 && (packet[headerLength] & 0xff) == 8) {
            byte[] reply = java.util.Arrays.copyOf(packet, total);
            swapAddresses(reply);
            reply[headerLength] = 0;
            reply[headerLength + 2] = 0;
            reply[headerLength + 3] = 0;
            int sum = checksum(reply, headerLength, total - headerLength, 0);
            reply[headerLength + 2] = (byte) (sum >> 8);
            reply[headerLength + 3] = (byte) sum;
            finishIp(reply, headerLength);
            return reply;
        }
        if (protocol == 17 && total >= headerLength + 8) {
            byte[] reply = java.util.Arrays.copyOf(packet, total);
            swapAddresses(reply);
            swapPorts(reply, headerLength);
            // A zero UDP checksum means "none" in IPv4.
            reply[headerLength + 6] = 0;
            reply[headerLength + 7] = 0;
            finishIp(reply, headerLength);
            return reply;
        }
        if (protocol == 6 && total >= headerLength + 20) {
            int flags = packet[headerLength + 13] & 0xff;
            if ((flags & 0x04) != 0) {
                return null;
            }
            long seq = readInt(packet, headerLength + 4);
            long ack = readInt(packet, headerLength + 8);
            int tcpHeader = ((packet[headerLength + 12] & 0xf0) >> 4) * 4;
            int payload = total - headerLength - tcpHeader;
            byte[] reply = new byte[40];
            System.arraycopy(packet, 0, reply, 0, 20);
            reply[0] = 0x45;
            reply[2] = 0;
            reply[3] = 40;
            swapAddresses(reply);
            reply[20] = packet[headerLength + 2];
            reply[21] = packet[headerLength + 3];
            reply[22] = packet[headerLength];
            reply[23] = packet[headerLength + 1];
            boolean syn = (flags & 0x02) != 0;
            // Unlike RFC 793, where a reset for a segment carrying ACK takes its sequence number
            // from that ACK and sets no ACK flag, this stub always sends RST+ACK (0x14 at byte 33)
            // with an acknowledgment number, even when the ACK flag is set.
            long replySeq = (flags & 0x10) != 0 ? ack : 0;
            long replyAck = seq + payload + (syn ? 1 : 0) + ((flags & 0x01) != 0 ? 1 : 0);
            writeInt(reply, 24, replySeq);
            writeInt(reply, 28, replyAck);
            reply[32] = 0x50;
            reply[33] = 0x14;
            int sum = checksum(reply, 20, 20, pseudoHeader(reply, 6, 20));
            reply[36] = (byte) (sum >> 8);
            reply[37] = (byte) sum;
            finishIp(reply, 20);
            return reply;
        }
        return null;
    }

    /** An ICMP echo request from {@code source} to {@code destination} with {@code data}. */
    public static byte[] echoRequest(byte[] source, byte[] destination, int id, int sequence, byte[] data) {
        int total = 20 + 8 + data.length;
        byte[] packet = ipHeader(source, destination, 1, total);
        packet[20] = 8;
        packet[24] = (byte) (id >> 8);
        packet[25] = (byte) id;
        packet[26] = (byte) (sequence >> 8);
        packet[27] = (byte) sequence;
        System.arraycopy(data, 0, packet, 28, data.length);
        int sum = checksum(packet, 20, total - 20, 0);
        packet[22] = (byte) (sum >> 8);
        packet[23] = (byte) sum;
        return packet;
    }

    private static byte[] ipHeader(byte[] source, byte[] destination, int protocol, int total) {
        byte[] packet = new byte[total];
        packet[0] = 0x45;
        packet[2] = (byte) (total >> 8);
        packet[3] = (byte) total;
        packet[8] = 64;
        packet[9] = (byte) protocol;
        System.arraycopy(source, 0, packet, 12, 4);
        System.arraycopy(destination, 0, packet, 16, 4);
        finishIp(packet, 20);
        return packet;
    }

    private static void swapAddresses(byte[] packet) {
        for (int i = 0; i < 4; i++) {
            byte b = packet[12 + i];
            packet[12 + i] = packet[16 + i];
            packet[16 + i] = b;
        }
    }

    private static void swapPorts(byte[] packet, int offset) {
        for (int i = 0; i < 2; i++) {
            byte b = packet[offset + i];
            packet[offset + i] = packet[offset + 2 + i];
            packet[offset + 2 + i] = b;
        }
    }

    private static void finishIp(byte[] packet, int headerLength) {
        packet[8] = 64;
        packet[10] = 0;
        packet[11] = 0;
        int sum = checksum(packet, 0, headerLength, 0);
        packet[10] = (byte) (sum >> 8);
        packet[11] = (byte) sum;
    }

    private static int pseudoHeader(byte[] packet, int protocol, int length) {
        int sum = 0;
        for (int i = 12; i < 20; i += 2) {
            sum += ((packet[i] & 0xff) << 8) | (packet[i + 1] & 0xff);
        }
        return sum + protocol + length;
    }

    /** The Internet checksum of data[offset, offset+length) added to {@code initial}. */
    private static int checksum(byte[] data, int offset, int length, int initial) {
        long sum = initial;
        for (int i = 0; i + 1 < length; i += 2) {
            sum += ((data[offset + i] & 0xff) << 8) | (data[offset + i + 1] & 0xff);
        }
        if ((length & 1) != 0) {
            sum += (data[offset + length - 1] & 0xff) << 8;
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return (int) (~sum & 0xffff);
    }

    private static long readInt(byte[] data, int offset) {
        return ((data[offset] & 0xffL) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    private static void writeInt(byte[] data, int offset, long value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }
}
