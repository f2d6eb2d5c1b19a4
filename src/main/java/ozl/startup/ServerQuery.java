package ozl.startup;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BiConsumer;

public final class ServerQuery {
  public static final class Result {
    public final String name;
    public final String map;
    public final int players;
    public final int maximum;
    Result(String name, String map, int players, int maximum) { this.name = name; this.map = map; this.players = players; this.maximum = maximum; }
  }

  private record Request(long serial, long generation, String host, int port) {}

  private final Object gate = new Object();
  private final BiConsumer<Long, Result> sink;
  private long serial;
  private Request pending;
  private DatagramSocket active;
  private Thread worker;
  private static final byte[] REQUEST = requestBytes();

  private static byte[] requestBytes() {
    byte[] text = "Source Engine Query\u0000".getBytes(StandardCharsets.US_ASCII);
    byte[] result = new byte[text.length + 5];
    Arrays.fill(result, 0, 4, (byte) 0xFF);
    result[4] = 'T';
    System.arraycopy(text, 0, result, 5, text.length);
    return result;
  }

  public ServerQuery(BiConsumer<Long, Result> sink) { this.sink = sink; }
  public void request(long generation, String host, int port) {
    if (host == null || host.isEmpty() || host.length() > 253
        || !host.matches("[a-zA-Z0-9._:%-]+") || port < 1 || port > 65535) return;
    synchronized (gate) {
      pending = new Request(++serial, generation, host, port);
      if (active != null) active.close();
      if (worker == null) {
        worker = new Thread(this::run, "OZL public server information");
        worker.setDaemon(true);
        worker.start();
      }
      gate.notifyAll();
    }
  }
  public void cancel() {
    synchronized (gate) {
      serial++;
      pending = null;
      if (active != null) active.close();
    }
  }

  private boolean current(Request request) {
    synchronized (gate) { return serial == request.serial; }
  }

  private void run() {
    while (true) {
      Request request;
      synchronized (gate) {
        while (pending == null) {
          try {
            gate.wait();
          } catch (InterruptedException ignored) {
          }
        }
        request = pending;
        pending = null;
      }
      Result result = query(request);
      if (result != null) {
        synchronized (gate) {
          if (serial == request.serial) {
            try {
              sink.accept(request.generation, result);
            } catch (Throwable ignored) {
            }
          }
        }
      }
    }
  }

  private static InetAddress address(String host) throws Exception {
    if (host.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) {
      String[] parts = host.split("\\.");
      byte[] bytes = new byte[4];
      for (int index = 0; index < 4; index++) {
        int value = Integer.parseInt(parts[index]);
        if (value < 0 || value > 255) throw new IllegalArgumentException();
        bytes[index] = (byte) value;
      }
      return InetAddress.getByAddress(bytes);
    }
    InetAddress[] addresses = InetAddress.getAllByName(host);
    for (InetAddress address : addresses) if (address instanceof Inet4Address) return address;
    return addresses[0];
  }

  private Result query(Request request) {
    long deadline = System.nanoTime() + 2_500_000_000L;
    DatagramSocket socket = null;
    try {
      InetAddress target = address(request.host);
      if (!current(request) || System.nanoTime() >= deadline) return null;
      synchronized (gate) {
        if (serial != request.serial) return null;
        socket = new DatagramSocket();
        socket.connect(target, request.port);
        socket.setSoTimeout(100);
        active = socket;
      }
      socket.send(new DatagramPacket(REQUEST, REQUEST.length));
      boolean retried = false;
      byte[] buffer = new byte[65507];
      while (current(request) && System.nanoTime() < deadline) {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
          socket.receive(packet);
        } catch (SocketTimeoutException ignored) {
          continue;
        }
        int length = packet.getLength();
        if (length == 9 && buffer[0] == -1 && buffer[1] == -1 && buffer[2] == -1
            && buffer[3] == -1 && buffer[4] == 'A' && !retried) {
          retried = true;
          byte[] response = Arrays.copyOf(REQUEST, REQUEST.length + 4);
          System.arraycopy(buffer, 5, response, REQUEST.length, 4);
          socket.send(new DatagramPacket(response, response.length));
        } else {
          return parse(Arrays.copyOf(buffer, length));
        }
      }
      return null;
    } catch (Exception ignored) {
      return null;
    } finally {
      if (socket != null) socket.close();
      synchronized (gate) { if (active == socket) active = null; }
    }
  }

  private static final class Packet {
    final ByteBuffer buffer;
    Packet(byte[] bytes) {
      buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
      buffer.position(5);
    }
    int byteValue() { return buffer.get() & 255; }
    int shortValue() { return buffer.getShort() & 65535; }
    void skip(int length) {
      if (buffer.remaining() < length) throw new IllegalArgumentException();
      buffer.position(buffer.position() + length);
    }
    String text() throws CharacterCodingException {
      int start = buffer.position();
      int length = 0;
      while (buffer.hasRemaining()) {
        if (buffer.get() == 0) {
          byte[] bytes = new byte[length];
          int end = buffer.position();
          buffer.position(start);
          buffer.get(bytes);
          buffer.position(end);
          return StandardCharsets.UTF_8.newDecoder()
              .onMalformedInput(CodingErrorAction.REPORT)
              .onUnmappableCharacter(CodingErrorAction.REPORT)
              .decode(ByteBuffer.wrap(bytes)).toString();
        }
        if (++length > 2048) throw new IllegalArgumentException();
      }
      throw new IllegalArgumentException();
    }
  }

  public static Result parse(byte[] bytes) {
    try {
      if (bytes == null || bytes.length < 6 || bytes.length > 65507
          || bytes[0] != -1 || bytes[1] != -1 || bytes[2] != -1 || bytes[3] != -1 || bytes[4] != 'I') return null;
      Packet packet = new Packet(bytes);
      packet.byteValue();
      String name = packet.text();
      String map = packet.text();
      String folder = packet.text();
      String game = packet.text();
      int appId = packet.shortValue();
      if (appId != 43064 || !folder.equalsIgnoreCase("projectzomboid") && !game.equalsIgnoreCase("Project Zomboid")) return null;
      int players = packet.byteValue();
      int maximum = packet.byteValue();
      if (maximum == 0 || players > maximum) return null;
      packet.skip(5); packet.text();
      if (packet.buffer.hasRemaining()) {
        int flags = packet.byteValue();
        if ((flags & 0x0E) != 0) return null;
        if ((flags & 0x80) != 0) packet.skip(2);
        if ((flags & 0x10) != 0) packet.skip(8);
        if ((flags & 0x40) != 0) { packet.skip(2); packet.text(); }
        if ((flags & 0x20) != 0) packet.text();
        if ((flags & 0x01) != 0) {
          long gameAppId = packet.buffer.getLong() & 0xFF_FFFFL;
          if (gameAppId != 108600) return null;
        }
        if (packet.buffer.hasRemaining()) return null;
      }
      return new Result(LoadingModel.safe(name, 96), LoadingModel.safe(map, 120), players, maximum);
    } catch (Exception ignored) {
      return null;
    }
  }
}
