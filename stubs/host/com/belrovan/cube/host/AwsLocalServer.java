/*
 * Serves Cognito Identity and S3 calls from memory on the loopback address. GetId mints an
 * identity id and remembers it, and GetCredentialsForIdentity answers only for a remembered id,
 * with random keys. PUT and GET store and return whole objects by bucket and key. Unlike AWS, no
 * request signature is checked, buckets need not exist, and all data lasts only as long as the
 * process.
 */
package com.belrovan.cube.host;

// Stands in for AWS S3 and Cognito Identity (cloud share): a local HTTP server that stores objects
// in memory and hands out throwaway identities and credentials. Start: java AwsLocalServer.java [port]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cognito Identity calls are POSTs to "/" named by their X-Amz-Target header (GetId,
 * GetCredentialsForIdentity); S3 calls are path-style PUT and GET of /bucket/key.
 */
public final class AwsLocalServer {
  public static final int DEFAULT_PORT = 8093;

  private static final String COGNITO_TARGET_PREFIX = "AWSCognitoIdentityService.";
  private static final Pattern JSON_IDENTITY_ID = Pattern.compile("\"IdentityId\"\\s*:\\s*\"([^\"]+)\"");
  private static final Pattern JSON_IDENTITY_POOL_ID = Pattern.compile("\"IdentityPoolId\"\\s*:\\s*\"([^\"]+)\"");

  private final HttpServer _server;
  private final Map<String, byte[]> _objects = new ConcurrentHashMap<>();
  private final Set<String> _identities = ConcurrentHashMap.newKeySet();

  public AwsLocalServer(final int port) throws IOException {
    _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    _server.createContext("/", this::handle);
  }

  public static void main(final String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    new AwsLocalServer(port).start();
    System.out.println("AWS S3 + Cognito Identity stand-in on http://127.0.0.1:" + port);
  }

  public final void start() {
    _server.start();
  }

  public final void stop() {
    _server.stop(0);
  }

  private void handle(final HttpExchange exchange) throws IOException {
    try {
      String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
      String method = exchange.getRequestMethod();
      if ("POST".equals(method) && target != null && target.startsWith(COGNITO_TARGET_PREFIX)) {
        cognito(exchange, target.substring(COGNITO_TARGET_PREFIX.length()),
            new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
      } else if ("PUT".equals(method)) {
        putObject(exchange);
      } else if ("GET".equals(method)) {
        getObject(exchange);
      } else {
        // S3 also serves HEAD and DELETE of objects; here they and any other method get 405
        // MethodNotAllowed.
        s3Error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed.");
      }
    } finally {
      exchange.close();
    }
  }

//////////////////////////////////////////////////////////////////////////////////////////////////////////
// COGNITO IDENTITY ////////////////////////////////////////////////////////////////////////////////

  private void cognito(final HttpExchange exchange, final String operation, final String body) throws IOException {
    if (operation.equals("GetId")) {
      Matcher pool = JSON_IDENTITY_POOL_ID.matcher(body);
      // Any pool id is accepted, where Cognito answers ResourceNotFoundException for a pool that
      // does not exist.
      if (!pool.find()) {
        cognitoError(exchange, "ValidationException", "IdentityPoolId is required.");
        return;
      }
      // An identity id is "<region>:<uuid>"; the pool id carries the region before its colon.
      String region = pool.group(1).contains(":") ? pool.group(1).split(":")[0] : "local";
      String identityId = region + ":" + UUID.randomUUID();
      _identities.add(identityId);
      sendJson(exchange, "{\"IdentityId\":\"" + identityId + "\"}");
    } else if (operation.equals("GetCredentialsForIdentity")) {
      Matcher id = JSON_IDENTITY_ID.matcher(body);
      if (!id.find() || !_identities.contains(id.group(1))) {
        cognitoError(exchange, "ResourceNotFoundException", "Identity not found.");
        return;
      }
      long expiration = System.currentTimeMillis() / 1000 + 3600;
      sendJson(exchange, "{\"IdentityId\":\"" + id.group(1) + "\",\"Credentials\":{"
          + "\"AccessKeyId\":\"ASIA" + randomHex(16).toUpperCase() + "\","
          + "\"SecretKey\":\"" + randomHex(40) + "\","
          + "\"SessionToken\":\"" + randomHex(64) + "\","
          + "\"Expiration\":" + expiration + "}}");
    } else {
      cognitoError(exchange, "UnknownOperationException", operation);
    }
  }

  private static void cognitoError(final HttpExchange exchange, final String type, final String message) throws IOException {
    byte[] bytes = ("{\"__type\":\"" + type + "\",\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
    exchange.getResponseHeaders().set("x-amzn-ErrorType", type);
    exchange.sendResponseHeaders(400, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  private static void sendJson(final HttpExchange exchange, final String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

//////////////////////////////////////////////////////////////////////////////////////////////////////////
// S3 //////////////////////////////////////////////////////////////////////////////////////////////

  /** Path-style "/bucket/key", or null when the path names no key. */
  private static String objectPath(final HttpExchange exchange) {
    String path = exchange.getRequestURI().getPath().substring(1);
    int slash = path.indexOf('/');
    // S3 treats "/bucket" as the bucket itself and "/bucket/" as a listing; here both count as
    // naming no key, so PUT gives 400 and GET gives 404.
    return slash > 0 && slash < path.length() - 1 ? path : null;
  }

  private void putObject(final HttpExchange exchange) throws IOException {
    String path = objectPath(exchange);
    if (path == null) {
      s3Error(exchange, 400, "InvalidRequest", "A bucket and key are required.");
      return;
    }
    byte[] body = readAll(exchange.getRequestBody());
    String contentSha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
    if (contentSha != null && contentSha.startsWith("STREAMING-")) {
      body = decodeChunked(body);
    }
    _objects.put(path, body);
    exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(body) + "\"");
    exchange.sendResponseHeaders(200, -1);
  }

  private void getObject(final HttpExchange exchange) throws IOException {
    String path = objectPath(exchange);
    byte[] body = path == null ? null : _objects.get(path);
    if (body == null) {
      s3Error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
      return;
    }
    exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(body) + "\"");
    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
  }

  private static void s3Error(final HttpExchange exchange, final int status, final String code, final String message) throws IOException {
    byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>"
        + message + "</Message><RequestId>" + randomHex(16) + "</RequestId></Error>").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/xml");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  /**
   * Strips aws-chunked framing ("<hex size>;chunk-signature=...\r\n<data>\r\n", ending with a
   * zero-size chunk) from a streaming-signed upload. Signatures are not checked.
   */
  private static byte[] decodeChunked(final byte[] body) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int i = 0;
    while (i < body.length) {
      int lineEnd = i;
      while (body[lineEnd] != '\r') {
        lineEnd++;
      }
      String header = new String(body, i, lineEnd - i, StandardCharsets.US_ASCII);
      int size = Integer.parseInt(header.split(";")[0], 16);
      if (size == 0) {
        break;
      }
      out.write(body, lineEnd + 2, size);
      i = lineEnd + 2 + size + 2;
    }
    return out.toByteArray();
  }

//////////////////////////////////////////////////////////////////////////////////////////////////////////
// HELPERS /////////////////////////////////////////////////////////////////////////////////////////

  private static byte[] readAll(final InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toByteArray();
  }

  private static String md5Hex(final byte[] bytes) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String randomHex(final int length) {
    StringBuilder hex = new StringBuilder();
    while (hex.length() < length) {
      hex.append(UUID.randomUUID().toString().replace("-", ""));
    }
    return hex.substring(0, length);
  }
}
