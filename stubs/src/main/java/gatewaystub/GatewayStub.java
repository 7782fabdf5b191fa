// Stand-in for the gateway server that the app talks to, which cannot be had here: a small
// working replacement written from the app's own client code (the protocol it expects). It speaks
// the app's WebSocket JSON frames on 127.0.0.1: the connect.challenge, the connect request with
// its Ed25519 signature checked over the v2 payload, pairing with the bootstrap token of the setup
// code it prints (oc-pair:// + base64url JSON), approval, and device tokens with role and scopes;
// chat with a plain stand-in for the agent, talk.speak through espeak-ng, the wake phrases, weather
// from a data file (weather.json), and kept to-dos and appointments.
// Run alone: java gatewaystub.GatewayStub [port] [--auto-approve]; then type "approve" to approve
// the devices that wait, "revoke" to revoke every device.
package gatewaystub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class GatewayStub extends WebSocketServer {
  static final int PROTOCOL = 4;
  static final List<String> OPERATOR_SCOPES = List.of("operator.read", "operator.write", "operator.admin");
  /** DER prefix that wraps a raw 32-byte Ed25519 key as an X.509 public key. */
  private static final byte[] ED25519_SPKI_PREFIX =
      HexFormat.of().parseHex("302a300506032b6570032100");

  /** A device that asked to pair: pending until approved, then with a token per role. */
  static final class Device {
    final String id;
    volatile boolean approved;
    volatile boolean revoked;
    final Map<String, String> tokens = new ConcurrentHashMap<>();

    Device(String id) { this.id = id; }
  }

  /** What one socket is at: the challenge it was given, and the device once connected. */
  static final class Peer {
    String nonce;
    long ts;
    Device device;
  }

  private final SecureRandom random = new SecureRandom();
  private final boolean autoApprove;
  private final Map<String, Device> devices = new ConcurrentHashMap<>();
  private final Map<WebSocket, Peer> peers = new ConcurrentHashMap<>();
  private volatile String bootstrapToken = token();
  private final CountDownLatch started = new CountDownLatch(1);
  private final Map<String, List<JsonObject>> chats = new ConcurrentHashMap<>();
  private final List<String> spoken = new CopyOnWriteArrayList<>();
  private volatile List<String> wakeTriggers = List.of("hey companion", "openclaw");

  public GatewayStub(int port, boolean autoApprove) {
    super(new InetSocketAddress("127.0.0.1", port));
    this.autoApprove = autoApprove;
    setReuseAddr(true);
  }

  /** The gateway's address as the app dials it. */
  public String url() { return "ws://127.0.0.1:" + getPort() + "/"; }

  /** The setup code that pairs a device: oc-pair:// and base64url JSON of the URL and bootstrap token. */
  public String setupCode() {
    JsonObject code = new JsonObject();
    code.addProperty("url", url());
    code.addProperty("bootstrapToken", bootstrapToken);
    return "oc-pair://" + Base64.getUrlEncoder().withoutPadding()
        .encodeToString(code.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** Issues a new bootstrap token; setup codes printed before stop pairing. */
  public void renewBootstrapToken() { bootstrapToken = token(); }

  /** Approves every device that waits; returns how many. */
  public int approvePending() {
    int n = 0;
    for (Device d : devices.values()) if (!d.approved && !d.revoked) { d.approved = true; n++; }
    return n;
  }

  /** Revokes every device: its tokens stop working and open sockets are closed. */
  public void revokeAll() {
    for (Device d : devices.values()) { d.revoked = true; d.tokens.clear(); }
    for (WebSocket ws : peers.keySet()) ws.close(1008, "revoked");
  }

  @Override
  public void onOpen(WebSocket ws, ClientHandshake handshake) {
    Peer peer = new Peer();
    peer.nonce = token();
    peer.ts = System.currentTimeMillis();
    peers.put(ws, peer);
    JsonObject payload = new JsonObject();
    payload.addProperty("nonce", peer.nonce);
    payload.addProperty("ts", peer.ts);
    ws.send(event("connect.challenge", payload).toString());
  }

  @Override
  public void onMessage(WebSocket ws, String text) {
    Peer peer = peers.get(ws);
    JsonObject frame;
    try {
      frame = JsonParser.parseString(text).getAsJsonObject();
    } catch (RuntimeException e) {
      return;
    }
    if (peer == null || !"req".equals(str(frame, "type"))) return;
    String id = str(frame, "id");
    String method = str(frame, "method");
    JsonObject params = frame.has("params") && frame.get("params").isJsonObject()
        ? frame.getAsJsonObject("params") : new JsonObject();
    if (peer.device == null) {
      if ("connect".equals(method)) connect(ws, peer, id, params);
      else ws.send(error(id, "NOT_CONNECTED", "connect first").toString());
      return;
    }
    ws.send(handle(ws, method, params, id).toString());
  }

  /** The app's RPC methods; any other answers METHOD_NOT_FOUND, as the app expects. */
  protected JsonObject handle(WebSocket ws, String method, JsonObject params, String id) {
    switch (method) {
      case "chat.send": return chatSend(params, id);
      case "chat.history": return chatHistory(params, id);
      case "talk.speak": return speak(params, id);
      case "talk.session.create": return talkCreate(ws, id);
      case "talk.session.appendAudio": return talkAppend(params, id);
      case "talk.session.cancelOutput": return talkCancel(params, id);
      case "talk.session.close": return talkClose(params, id);
      case "weather.get": return weather(id);
      case "todos.list": return ok(id, todoList());
      case "todos.add": return todoAdd(params, id);
      case "todos.update": return todoUpdate(params, id);
      case "todos.remove": return todoRemove(params, id);
      case "calendar.next": return calendarNext(id);
      case "voicewake.get": return ok(id, triggers());
      case "voicewake.set":
        wakeTriggers = strings(params.get("triggers"));
        return ok(id, triggers());
      default: return error(id, "METHOD_NOT_FOUND", "unknown method " + method);
    }
  }

  // ---- chat: the agent's part is a plain stand-in that answers from what it received ----

  private List<JsonObject> session(JsonObject params) {
    String key = str(params, "sessionKey");
    return chats.computeIfAbsent(key == null || key.isBlank() ? "agent:main:main" : key,
        k -> new ArrayList<>());
  }

  private JsonObject chatSend(JsonObject params, String id) {
    String message = str(params, "message");
    if (message == null || message.isBlank()) return error(id, "INVALID_PARAMS", "message is required");
    List<JsonObject> history = session(params);
    String reply = "Du hast gesagt: " + message.trim();
    if (message.startsWith("Liste meine offenen Todos")) reply = todoLines();
    JsonArray attachments = params.has("attachments") ? params.getAsJsonArray("attachments") : new JsonArray();
    if (attachments.size() > 0) reply = attachmentsSeen(attachments);
    synchronized (history) {
      history.add(message("user", message));
      history.add(message("assistant", reply));
    }
    JsonObject payload = new JsonObject();
    payload.addProperty("runId", "run-" + token());
    payload.addProperty("status", "accepted");
    return ok(id, payload);
  }

  private JsonObject chatHistory(JsonObject params, String id) {
    List<JsonObject> history = session(params);
    int offset = params.has("offset") ? Math.max(0, params.get("offset").getAsInt()) : 0;
    int limit = params.has("limit") ? Math.max(1, params.get("limit").getAsInt()) : 50;
    JsonArray page = new JsonArray();
    int end;
    synchronized (history) {
      end = Math.min(history.size(), offset + limit);
      for (int i = offset; i < end; i++) page.add(history.get(i));
      JsonObject payload = new JsonObject();
      payload.add("messages", page);
      payload.addProperty("nextOffset", end);
      payload.addProperty("hasMore", end < history.size());
      return ok(id, payload);
    }
  }

  private JsonObject message(String role, String text) {
    JsonObject m = new JsonObject();
    m.addProperty("id", "m-" + token());
    m.addProperty("role", role);
    m.addProperty("text", text);
    m.addProperty("ts", System.currentTimeMillis());
    return m;
  }

  /** Speech from Debian's espeak-ng, as a WAV file. */
  private JsonObject speak(JsonObject params, String id) {
    String text = str(params, "text");
    if (text == null || text.isBlank()) return error(id, "INVALID_PARAMS", "text is required");
    try {
      byte[] wav = espeak(text);
      if (wav.length == 0) return error(id, "UNAVAILABLE", "espeak-ng failed");
      spoken.add(text);
      JsonObject payload = new JsonObject();
      payload.addProperty("audioBase64", Base64.getEncoder().encodeToString(wav));
      payload.addProperty("mimeType", "audio/wav");
      payload.addProperty("outputFormat", "wav");
      return ok(id, payload);
    } catch (Exception e) {
      return error(id, "UNAVAILABLE", "no speech: " + e.getMessage());
    }
  }

  private static byte[] espeak(String text) throws Exception {
    Process p = new ProcessBuilder("espeak-ng", "-v", "de", "--stdout", text).start();
    byte[] wav = p.getInputStream().readAllBytes();
    return p.waitFor() == 0 ? wav : new byte[0];
  }

  // ---- talk sessions: an energy detector finds the end of what was said (no speech recognition
  // can be had here), and the reply is spoken back as 24 kHz PCM ----

  /** One talk session: the audio of the utterance so far, and whether a reply is being sent. */
  static final class Talk {
    final String id;
    final WebSocket ws;
    long voicedMs;
    long silentMs;
    double energy;
    volatile boolean replying;
    volatile boolean cancelled;

    Talk(String id, WebSocket ws) { this.id = id; this.ws = ws; }
  }

  private final Map<String, Talk> talks = new ConcurrentHashMap<>();

  private JsonObject talkCreate(WebSocket ws, String id) {
    Talk talk = new Talk("talk-" + token(), ws);
    talks.put(talk.id, talk);
    JsonObject audio = new JsonObject();
    audio.addProperty("inputEncoding", "pcm_s16le");
    audio.addProperty("inputSampleRateHz", 24000);
    audio.addProperty("outputEncoding", "pcm_s16le");
    audio.addProperty("outputSampleRateHz", 24000);
    JsonObject payload = new JsonObject();
    payload.addProperty("sessionId", talk.id);
    payload.add("audio", audio);
    return ok(id, payload);
  }

  private JsonObject talkAppend(JsonObject params, String id) {
    Talk talk = talks.get(str(params, "sessionId"));
    if (talk == null) return error(id, "SESSION_NOT_FOUND", "no such talk session");
    byte[] pcm = Base64.getDecoder().decode(str(params, "audioBase64"));
    long ms = pcm.length / 48;
    // While the reply plays the microphone hears it; that is not a new turn.
    if (talk.replying || ms == 0) return ok(id, new JsonObject());
    double sum = 0;
    for (int i = 0; i + 1 < pcm.length; i += 2) {
      double v = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)) / 32768.0;
      sum += v * v;
    }
    double db = 10 * Math.log10(Math.max(sum / (pcm.length / 2.0), 1e-12));
    if (db > -40) {
      talk.voicedMs += ms;
      talk.silentMs = 0;
      talk.energy += db * ms;
    } else if (talk.voicedMs > 0 && (talk.silentMs += ms) >= 700) {
      String heard = String.format(java.util.Locale.GERMAN, "[Sprache erkannt: %.1f s, Pegel %.0f dBFS]",
          talk.voicedMs / 1000.0, talk.energy / talk.voicedMs);
      talk.voicedMs = 0;
      talk.energy = 0;
      talk.replying = true;
      new Thread(() -> reply(talk, heard), "talk-reply").start();
    }
    return ok(id, new JsonObject());
  }

  private void reply(Talk talk, String heard) {
    String answer = "Du hast gesagt: " + heard;
    try {
      talkEvent(talk, "transcript.done", "u-" + token(), "user", heard, null);
      String turn = "a-" + token();
      talk.cancelled = false;
      byte[] pcm = to24kPcm(espeak(answer));
      for (int at = 0; at < pcm.length && !talk.cancelled; at += 4800) {
        byte[] chunk = java.util.Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + 4800));
        talkEvent(talk, "output_audio.delta", turn, "assistant", null, Base64.getEncoder().encodeToString(chunk));
      }
      if (talk.cancelled) {
        talkEvent(talk, "output.cancelled", turn, "assistant", null, null);
      } else {
        talkEvent(talk, "output.text.done", turn, "assistant", answer, null);
        talkEvent(talk, "turn.ended", turn, "assistant", null, null);
      }
    } catch (Exception e) {
      talkEvent(talk, "session.error", null, null, "reply failed: " + e.getMessage(), null);
    } finally {
      talk.replying = false;
    }
  }

  /** The samples of a 16-bit mono WAV, resampled to the 24 kHz the app plays. */
  static byte[] to24kPcm(byte[] wav) {
    int rate = (wav[24] & 0xff) | (wav[25] & 0xff) << 8 | (wav[26] & 0xff) << 16 | (wav[27] & 0xff) << 24;
    int data = 12;
    while (data + 8 <= wav.length && !new String(wav, data, 4, StandardCharsets.US_ASCII).equals("data")) {
      data += 8 + ((wav[data + 4] & 0xff) | (wav[data + 5] & 0xff) << 8 | (wav[data + 6] & 0xff) << 16);
    }
    int start = data + 8;
    int in = Math.max(0, (wav.length - start) / 2);
    int out = (int) ((long) in * 24000 / Math.max(rate, 1));
    byte[] pcm = new byte[out * 2];
    for (int i = 0; i < out; i++) {
      int j = Math.min(in - 1, (int) ((long) i * rate / 24000));
      pcm[2 * i] = wav[start + 2 * j];
      pcm[2 * i + 1] = wav[start + 2 * j + 1];
    }
    return pcm;
  }

  private void talkEvent(Talk talk, String type, String turn, String role, String text, String audio) {
    JsonObject p = new JsonObject();
    p.addProperty("sessionId", talk.id);
    p.addProperty("type", type);
    if (turn != null) p.addProperty("turnId", turn);
    if (role != null) p.addProperty("role", role);
    if (text != null) p.addProperty(type.startsWith("session") ? "message" : "text", text);
    if (text != null && type.endsWith(".done")) p.addProperty("final", true);
    if (audio != null) p.addProperty("audioBase64", audio);
    if (talk.ws != null && talk.ws.isOpen()) talk.ws.send(event("talk.event", p).toString());
  }

  private JsonObject talkCancel(JsonObject params, String id) {
    Talk talk = talks.get(str(params, "sessionId"));
    if (talk != null) talk.cancelled = true;
    return ok(id, new JsonObject());
  }

  private JsonObject talkClose(JsonObject params, String id) {
    Talk talk = talks.remove(str(params, "sessionId"));
    if (talk != null) talkEvent(talk, "session.closed", null, null, "completed", null);
    return ok(id, new JsonObject());
  }

  // ---- widgets: weather from a data file, to-dos and appointments kept ----

  private JsonObject weather(String id) {
    try (var in = GatewayStub.class.getResourceAsStream("weather.json")) {
      JsonObject w = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
      int hour = java.time.LocalTime.now().getHour();
      for (JsonElement h : w.getAsJsonArray("hourly")) {
        JsonObject item = h.getAsJsonObject();
        item.addProperty("hour", (hour + item.remove("in").getAsInt()) % 24);
      }
      w.remove("_about");
      return ok(id, w);
    } catch (Exception e) {
      return error(id, "UNAVAILABLE", "no weather data: " + e.getMessage());
    }
  }

  // The app sends a to-do's id and due time under the key "" (its own field names).
  private final List<JsonObject> todos = new CopyOnWriteArrayList<>();
  private final List<JsonObject> appointments = new CopyOnWriteArrayList<>();
  private int todoIds;

  private JsonObject todoList() {
    JsonArray list = new JsonArray();
    todos.forEach(list::add);
    JsonObject payload = new JsonObject();
    payload.add("todos", list);
    return payload;
  }

  private JsonObject todo(String id) {
    for (JsonObject t : todos) if (id != null && id.equals(str(t, ""))) return t;
    return null;
  }

  private synchronized JsonObject todoAdd(JsonObject params, String id) {
    String title = str(params, "title");
    if (title == null || title.isBlank()) return error(id, "INVALID_PARAMS", "title is required");
    JsonObject t = new JsonObject();
    t.addProperty("", "t-" + (++todoIds));
    t.addProperty("title", title.trim());
    t.addProperty("done", false);
    if (params.has("") && params.get("").isJsonPrimitive()) t.addProperty("remindAt", params.get("").getAsLong());
    if (params.has("note")) t.add("note", params.get("note"));
    todos.add(t);
    return ok(id, t);
  }

  private JsonObject todoUpdate(JsonObject params, String id) {
    JsonObject t = todo(str(params, ""));
    if (t == null) return error(id, "NOT_FOUND", "no such to-do");
    if (params.has("done")) t.addProperty("done", params.get("done").getAsBoolean());
    return ok(id, t);
  }

  private JsonObject todoRemove(JsonObject params, String id) {
    JsonObject t = todo(str(params, ""));
    if (t == null) return error(id, "NOT_FOUND", "no such to-do");
    todos.remove(t);
    return ok(id, t);
  }

  /** The open to-dos, one per line, as the widget's agent prompt asks for them. */
  private String todoLines() {
    StringBuilder lines = new StringBuilder();
    for (JsonObject t : todos) if (!t.get("done").getAsBoolean()) lines.append("- ").append(str(t, "title")).append('\n');
    return lines.length() == 0 ? "# Keine offenen Todos" : "# Offene Todos\n" + lines.toString().trim();
  }

  /** Keeps an appointment for calendar.next. */
  public void addAppointment(String title, long startMs, long endMs) {
    JsonObject a = new JsonObject();
    a.addProperty("title", title);
    a.addProperty("startMs", startMs);
    a.addProperty("endMs", endMs);
    a.addProperty("allDay", false);
    appointments.add(a);
  }

  private JsonObject calendarNext(String id) {
    long now = System.currentTimeMillis();
    JsonArray events = new JsonArray();
    appointments.stream().filter(a -> a.get("startMs").getAsLong() >= now)
        .min(java.util.Comparator.comparingLong(a -> a.get("startMs").getAsLong())).ifPresent(events::add);
    JsonObject payload = new JsonObject();
    payload.add("events", events);
    return ok(id, payload);
  }

  /** What the images and clips sent with a message show: their count and sizes, from the JPEGs themselves. */
  private String attachmentsSeen(JsonArray attachments) {
    List<String> seen = new ArrayList<>();
    for (JsonElement e : attachments) {
      JsonObject a = e.getAsJsonObject();
      List<String> urls = a.has("frames") ? strings(a.get("frames")) : List.of(String.valueOf(str(a, "dataUrl")));
      for (String url : urls) {
        try {
          byte[] jpeg = Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1));
          var image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
          seen.add(image == null ? "unlesbar" : image.getWidth() + "×" + image.getHeight());
        } catch (Exception ex) {
          seen.add("unlesbar");
        }
      }
      received.add(a);
    }
    return "Ich habe " + seen.size() + " Bild" + (seen.size() == 1 ? "" : "er") + " bekommen: " + String.join(", ", seen);
  }

  private final List<JsonObject> received = new CopyOnWriteArrayList<>();

  /** The attachments received with chat messages, oldest first. */
  public List<JsonObject> attachments() { return new ArrayList<>(received); }

  /** The texts spoken so far, oldest first. */
  public List<String> spoken() { return new ArrayList<>(spoken); }

  /** The wake phrases the gateway keeps. */
  public List<String> wakeTriggers() { return wakeTriggers; }

  private JsonObject triggers() {
    JsonObject payload = new JsonObject();
    payload.add("triggers", array(wakeTriggers));
    return payload;
  }

  private void connect(WebSocket ws, Peer peer, String id, JsonObject params) {
    JsonObject device = params.has("device") ? params.getAsJsonObject("device") : null;
    JsonObject auth = params.has("auth") ? params.getAsJsonObject("auth") : new JsonObject();
    String role = str(params, "role");
    List<String> scopes = strings(params.get("scopes"));
    JsonObject client = params.has("client") ? params.getAsJsonObject("client") : new JsonObject();
    String secret = firstNonNull(str(auth, "bootstrapToken"), str(auth, "deviceToken"), str(auth, "token"), str(auth, "password"));
    if (device == null || !peer.nonce.equals(str(device, "nonce"))
        || device.get("signedAt") == null || device.get("signedAt").getAsLong() != peer.ts) {
      ws.send(error(id, "UNAUTHORIZED", "challenge not answered").toString());
      return;
    }
    String deviceId = str(device, "id");
    String payload = String.join("|", "v2", deviceId, str(client, "id"), str(client, "mode"), role,
        String.join(",", scopes), Long.toString(peer.ts), secret == null ? "" : secret, peer.nonce);
    if (!verified(deviceId, str(device, "publicKey"), str(device, "signature"), payload)) {
      ws.send(error(id, "UNAUTHORIZED", "device signature does not verify").toString());
      return;
    }
    String bootstrap = str(auth, "bootstrapToken");
    String deviceToken = str(auth, "deviceToken");
    if (bootstrap != null) {
      if (!bootstrap.equals(bootstrapToken)) {
        ws.send(error(id, "BOOTSTRAP_TOKEN_INVALID", "unknown bootstrap token").toString());
        return;
      }
      Device d = devices.computeIfAbsent(deviceId, Device::new);
      if (autoApprove && !d.revoked) d.approved = true;
      if (!d.approved || d.revoked) {
        ws.send(error(id, "PAIRING_REQUIRED", "waiting for approval").toString());
        return;
      }
      d.tokens.computeIfAbsent("node", r -> token());
      d.tokens.computeIfAbsent("operator", r -> token());
      peer.device = d;
      ws.send(hello(id, d, "node", List.of(), true).toString());
    } else if (deviceToken != null) {
      Device d = devices.get(deviceId);
      if (d == null || d.revoked || !deviceToken.equals(d.tokens.get(role))) {
        ws.send(error(id, "AUTH_DEVICE_TOKEN_MISMATCH", "device token not valid for " + role).toString());
        return;
      }
      peer.device = d;
      ws.send(hello(id, d, role, scopes, false).toString());
    } else {
      ws.send(error(id, "AUTH_TOKEN_MISSING", "no credential").toString());
    }
  }

  private JsonObject hello(String id, Device d, String role, List<String> scopes, boolean withTokens) {
    JsonObject auth = new JsonObject();
    auth.addProperty("role", role);
    auth.add("scopes", array(scopes));
    if (withTokens) {
      auth.addProperty("deviceToken", d.tokens.get("node"));
      JsonObject operator = new JsonObject();
      operator.addProperty("role", "operator");
      operator.addProperty("deviceToken", d.tokens.get("operator"));
      operator.add("scopes", array(OPERATOR_SCOPES));
      JsonArray tokens = new JsonArray();
      tokens.add(operator);
      auth.add("deviceTokens", tokens);
    }
    JsonObject server = new JsonObject();
    server.addProperty("version", "stub-0.1");
    JsonObject features = new JsonObject();
    features.add("capabilities", array(List.of("talk-session-close-disposition")));
    JsonObject payload = new JsonObject();
    payload.addProperty("protocol", PROTOCOL);
    payload.add("server", server);
    payload.add("features", features);
    payload.add("auth", auth);
    return ok(id, payload);
  }

  /** The raw key must hash to the device id, and the signature must cover the v2 payload. */
  private static boolean verified(String deviceId, String publicKey, String signature, String payload) {
    try {
      byte[] raw = Base64.getDecoder().decode(publicKey);
      String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(raw));
      if (!hash.equals(deviceId) || raw.length != 32) return false;
      byte[] spki = new byte[ED25519_SPKI_PREFIX.length + raw.length];
      System.arraycopy(ED25519_SPKI_PREFIX, 0, spki, 0, ED25519_SPKI_PREFIX.length);
      System.arraycopy(raw, 0, spki, ED25519_SPKI_PREFIX.length, raw.length);
      PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(spki));
      Signature verifier = Signature.getInstance("Ed25519");
      verifier.initVerify(key);
      verifier.update(payload.getBytes(StandardCharsets.UTF_8));
      return verifier.verify(Base64.getDecoder().decode(signature));
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public void onClose(WebSocket ws, int code, String reason, boolean remote) {
    peers.remove(ws);
    talks.values().removeIf(t -> t.ws == ws);
  }

  @Override
  public void onError(WebSocket ws, Exception e) {
    if (ws == null) System.err.println("gateway stub: " + e);
  }

  @Override
  public void onStart() { started.countDown(); }

  /** Starts listening and returns once the port is bound. */
  public GatewayStub startAndWait() throws InterruptedException {
    start();
    if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("gateway stand-in did not start");
    return this;
  }

  // ---- frames ----

  static JsonObject ok(String id, JsonObject payload) {
    JsonObject res = new JsonObject();
    res.addProperty("type", "res");
    res.addProperty("id", id);
    res.addProperty("ok", true);
    res.add("payload", payload);
    return res;
  }

  static JsonObject error(String id, String code, String message) {
    JsonObject err = new JsonObject();
    err.addProperty("code", code);
    err.addProperty("message", message);
    JsonObject details = new JsonObject();
    details.addProperty("code", code);
    err.add("details", details);
    JsonObject res = new JsonObject();
    res.addProperty("type", "res");
    res.addProperty("id", id);
    res.addProperty("ok", false);
    res.add("error", err);
    return res;
  }

  static JsonObject event(String name, JsonObject payload) {
    JsonObject ev = new JsonObject();
    ev.addProperty("type", "event");
    ev.addProperty("event", name);
    ev.add("payload", payload);
    return ev;
  }

  static String str(JsonObject o, String key) {
    JsonElement e = o == null ? null : o.get(key);
    return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
  }

  static List<String> strings(JsonElement e) {
    List<String> out = new ArrayList<>();
    if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
    return out;
  }

  static JsonArray array(List<String> values) {
    JsonArray a = new JsonArray();
    values.forEach(a::add);
    return a;
  }

  @SafeVarargs
  private static <T> T firstNonNull(T... values) {
    for (T v : values) if (v != null) return v;
    return null;
  }

  private String token() {
    byte[] bytes = new byte[18];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  public static void main(String[] args) throws Exception {
    int port = 18789;
    boolean autoApprove = false;
    for (String a : args) {
      if (a.equals("--auto-approve")) autoApprove = true;
      else port = Integer.parseInt(a);
    }
    GatewayStub stub = new GatewayStub(port, autoApprove).startAndWait();
    System.out.println("gateway stand-in on " + stub.url());
    System.out.println("setup code: " + stub.setupCode());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.trim().equals("approve")) System.out.println("approved " + stub.approvePending());
      else if (line.trim().equals("revoke")) stub.revokeAll();
    }
  }
}
