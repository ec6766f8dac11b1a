/*
 * Stand-in for the outside library class com.milavel.aqueduct.Fountain, written from its callers:
 * an HttpServlet that hands a POST body to action and sends back the stream action returns. A
 * GET answers 200 with getDescription(). A failing action answers an HTTP error status, or, once
 * part of the answer has gone out, breaks the response off.
 */
package com.milavel.aqueduct;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class Fountain extends HttpServlet {

    public abstract InputStream action(InputStream request) throws Exception;

    protected abstract String getInputDtd();

    protected abstract String getOutputDtd();

    protected abstract String getDescription();

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        response.getWriter().print(getDescription());
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/xml");
        try (InputStream answer = action(request.getInputStream())) {
            answer.transferTo(response.getOutputStream());
        } catch (Exception e) {
            log(getClass().getName() + " failed", e);
            if (response.isCommitted()) {
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            response.reset();
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
        }
    }
}
