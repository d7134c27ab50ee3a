// Stand-in for the host SDK's per-transaction state: attributes kept in the user's HTTP session,
// apart for each resume path.
package org.sourceid.saml20.adapter.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class TransactionalStateSupport {
    private final String resumePath;

    public TransactionalStateSupport(String resumePath) {
        this.resumePath = resumePath;
    }

    public void setAttribute(String name, Object value, HttpServletRequest req, HttpServletResponse resp) {
        req.getSession(true).setAttribute(resumePath + "|" + name, value);
    }

    public Object getAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
        HttpSession session = req.getSession(false);
        return session == null ? null : session.getAttribute(resumePath + "|" + name);
    }

    public Object removeAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
        Object value = getAttribute(name, req, resp);
        if (value != null) {
            req.getSession().removeAttribute(resumePath + "|" + name);
        }
        return value;
    }
}
