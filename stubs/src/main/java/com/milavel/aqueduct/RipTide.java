/*
 * Stand-in for the outside library class com.milavel.aqueduct.RipTide, written from its callers:
 * an HTTP POST through java.net.HttpURLConnection. The exchange runs on its own thread, so the
 * caller may still be writing the body (through a FatPipe) when post returns; reading the
 * returned stream waits for the response. An HTTP error status fails the exchange.
 */
package com.milavel.aqueduct;

import com.milavel.exception.HotPotato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class RipTide implements Faucet {

    private CompletableFuture exchange = null;

    public InputStream post(URL url, InputStream data) {
        exchange = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setChunkedStreamingMode(8192);
                try (OutputStream out = connection.getOutputStream()) {
                    data.transferTo(out);
                }
                int status = connection.getResponseCode();
                if (status >= 400) {
                    throw new HotPotato("HTTP " + status + " " + connection.getResponseMessage() + " from " + url);
                }
                return connection.getInputStream();
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }, task -> {
            Thread thread = new Thread(task, "RipTide " + url);
            thread.setDaemon(true);
            thread.start();
        });
        return new InputStream() {
            private InputStream response = null;

            private InputStream response() throws IOException {
                if (response == null) {
                    checkError();
                    response = (InputStream) exchange.join();
                }
                return response;
            }

            public int read() throws IOException {
                return response().read();
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return response().read(b, off, len);
            }

            public void close() throws IOException {
                if (response != null) {
                    response.close();
                }
            }
        };
    }

    public void checkError() throws IOException {
        try {
            exchange.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() instanceof java.io.UncheckedIOException ? e.getCause().getCause() : e.getCause();
            throw cause instanceof HotPotato ? (HotPotato) cause : new HotPotato(cause);
        } catch (InterruptedException e) {
            throw new HotPotato(e);
        }
    }
}
