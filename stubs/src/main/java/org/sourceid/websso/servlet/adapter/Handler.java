// Stand-in for the host SDK's endpoint that an adapter serves under <base URL>/ext.
package org.sourceid.websso.servlet.adapter;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Handler {
    void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException;
}
