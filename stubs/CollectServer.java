/*
 * Stand-in for the collect and crash servers, which can't be had here. JDK only; run it as
 *   java stubs/CollectServer.java PORT AES_KEY AES_IV MD5_KEY
 * and point the SDK at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * Serves /dc/fa.scmd, /dc/fa.sec and /dc/fa.do: answers 403 to a wrong sign, else decrypts "ed",
 * prints one line per post (request URI, pid, decoded JSON) and answers 200.
 */
package com.zennora.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CollectServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2], args[3], System.out::println);
        System.out.println("CollectServer listening on 127.0.0.1:" + args[0]);
    }

    /** Each accepted post reaches out as one line. */
    public static HttpServer start(int port, String aesKey, String aesIv, String md5Key, Consumer<String> out)
            throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String path : new String[] {"/dc/fa.scmd", "/dc/fa.sec", "/dc/fa.do"}) {
            server.createContext(path, exchange -> answer(exchange, aesKey, aesIv, md5Key, out));
        }
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String aesKey, String aesIv, String md5Key,
            Consumer<String> out) throws IOException {
        int code;
        try {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] parts = pair.split("=", 2);
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            String ed = form.get("ed");
            String expected = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(
                    (form.get("appId") + form.get("st") + ed + md5Key).getBytes(StandardCharsets.UTF_8)));
            if (!expected.equals(form.get("sign"))) {
                code = 403;
            } else {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE,
                        new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES"),
                        new IvParameterSpec(aesIv.getBytes(StandardCharsets.UTF_8)));
                String json = new String(cipher.doFinal(HexFormat.of().parseHex(ed)), StandardCharsets.UTF_8);
                out.accept(exchange.getRequestURI() + " pid=" + form.get("pid") + " " + json);
                code = 200;
            }
        } catch (Exception e) {
            code = 400;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }
}
