/*
 * Example host: the part of PingFederate that the adapter needs, and no more. It loads the adapter
 * listed in PF-INF/idp-authn-adapters, configures it from a settings file as the admin console
 * saves a configuration (defaults, field validators, configuration validators), and serves the
 * configuration screen as text, the sign-in (startSSO and the resume path), the /ext endpoints
 * that adapters register, and logout.
 */
package example;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.sourceid.common.IDGenerator;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.ConfigurationValidator;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.websso.servlet.adapter.Handler;
import org.sourceid.websso.servlet.adapter.HandlerRegistry;

import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;

/**
 * A single servlet, mapped to every path, that dispatches each GET by its request URI: /admin, the
 * start and resume sign-in paths, handlers registered under /ext, and /idp/startSLO.ping. Anything
 * else gets 404.
 */
public class ExampleHost extends HttpServlet {
    /**
     * Matched against the whole request URI with String.matches; the \w+ segment is the random one
     * made at sign-in start, so "/idp/Ab3x9QzK1m/resumeSAML20/idp/startSSO.ping" matches.
     */
    private static final String RESUME_PATH = "/idp/\\w+/resumeSAML20/idp/startSSO\\.ping";

    private final IdpAuthenticationAdapterV2 adapter;
    private final IdpAuthnAdapterDescriptor descriptor;
    /**
     * Basic fields first, then advanced ones, in the descriptor's order; the constructor walks
     * this list twice, once to fill values and once to run field validators.
     */
    private final List<FieldDescriptor> fields = new ArrayList<>();
    /**
     * Built once in the constructor and shared by the configuration screen and the admin actions,
     * so both see the values the adapter was configured with.
     */
    private final Configuration configuration;

    /** Loads and configures the adapter; a ValidationException refuses the settings, as the admin console does. */
    public ExampleHost(Properties settings) throws Exception {
        // Only the first line of the resource is read and trimmed, and it is taken as the
        // adapter's class name.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/PF-INF/idp-authn-adapters"), StandardCharsets.UTF_8))) {
            // The class needs a no-argument constructor and must implement
            // IdpAuthenticationAdapterV2, or this line throws.
            adapter = (IdpAuthenticationAdapterV2) Class.forName(in.readLine().trim()).getDeclaredConstructor().newInstance();
        }
        descriptor = adapter.getAdapterDescriptor();
        AdapterConfigurationGuiDescriptor gui = descriptor.getGuiConfigDescriptor();
        fields.addAll(gui.getFields());
        fields.addAll(gui.getAdvancedFields());
        Map<String, String> values = new LinkedHashMap<>();
        for (FieldDescriptor field : fields) {
            // A null default becomes "", so every field gets a value; the chosen value is trimmed,
            // so a setting of " 5 " is stored as "5".
            String defaultValue = field.getDefaultValue() == null ? "" : field.getDefaultValue();
            values.put(field.getName(), settings.getProperty(field.getName(), defaultValue).trim());
        }
        configuration = new Configuration(values);
        for (FieldDescriptor field : fields) {
            for (Map.Entry<FieldValidator, Boolean> validator : field.getValidators().entrySet()) {
                // A validator whose flag is true is skipped when the field is empty, and one whose
                // flag is false always runs; with the limit "" and the flag true, no check
                // happens.
                if (!validator.getValue() || !values.get(field.getName()).isEmpty()) {
                    validator.getKey().validate(configuration.getField(field.getName()));
                }
            }
        }
        // Configuration validators run only after every field validator passes, so a field's error
        // is thrown first; any ValidationException leaves the constructor before configure is
        // reached.
        for (ConfigurationValidator validator : gui.getValidators()) {
            validator.validate(configuration);
        }
        adapter.configure(configuration);
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        // args[0] must name the settings file; without it the host does not start.
        try (Reader in = new FileReader(args[0], StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        ExampleHost host;
        try {
            host = new ExampleHost(settings);
        } catch (ValidationException e) {
            System.err.println("Configuration refused: " + e.getMessage());
            // The return only lets the compiler see host as assigned on every path.
            System.exit(1);
            return;
        }
        // The "port" setting defaults to 9031 and must parse as an int.
        Server server = host.start(Integer.parseInt(settings.getProperty("port", "9031")));
        // getURI ends with "/", so the printed address is the full sign-in URL.
        System.out.println("Example host on " + server.getURI() + "idp/startSSO.ping (configuration: /admin)");
        server.join();
    }

    /** Serves this host on localhost, with HTTP sessions; port 0 takes a free one. */
    public Server start(int port) throws Exception {
        Server server = new Server(new InetSocketAddress("localhost", port));
        // SESSIONS gives requests an HttpSession, which lets state last across the redirects of
        // one sign-in.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // This already configured instance serves every path, so all requests share one adapter
        // and one configuration.
        context.addServlet(new ServletHolder(this), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getRequestURI();
        // "/ext" is cut off before the lookup, so "/ext/amazon-authn" looks up "/amazon-authn".
        // The earlier branches win over a handler at the same path.
        Handler handler = path.startsWith("/ext/") ? HandlerRegistry.getHandler(path.substring("/ext".length())) : null;
        if (path.equals("/admin")) {
            admin(req, resp);
        } else if (path.equals("/idp/startSSO.ping")) {
            // Each start makes a fresh 10-character resume path that matches RESUME_PATH, so the
            // browser's return lands at the next branch.
            signIn("/idp/" + IDGenerator.rndAlphaNumeric(10) + "/resumeSAML20/idp/startSSO.ping", req, resp);
        } else if (path.matches(RESUME_PATH)) {
            // A resumed request passes its own path on as the resume path, so the adapter sees the
            // same value it was given at the start.
            signIn(path, req, resp);
        } else if (handler != null) {
            handler.handle(req, resp);
        } else if (path.equals("/idp/startSLO.ping")) {
            try {
                // The result of logoutAuthN is printed as is; it gets an empty attribute map and
                // null as its last argument.
                text(resp, 200, "Signed out: logoutAuthN returned " + adapter.logoutAuthN(new HashMap<>(), req, resp, null) + "\n");
            } catch (AuthnAdapterException e) {
                text(resp, 500, "Error: " + e.getMessage() + "\n");
            }
        } else {
            resp.sendError(404);
        }
    }

    private void signIn(String resumePath, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String baseUrl = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("com.teltatec.adapter.input.parameter.resume.path", resumePath);
        parameters.put("com.teltatec.adapter.input.parameter.server.base.url", baseUrl);
        parameters.put("com.teltatec.adapter.input.parameter.current.server.base.url", baseUrl);
        try {
            AuthnAdapterResponse response = adapter.lookupAuthN(req, resp, parameters);
            // IN_PROGRESS and FAILURE: the adapter's own redirect stands.
            if (response.getAuthnStatus() == AuthnAdapterResponse.AUTHN_STATUS.SUCCESS) {
                StringBuilder page = new StringBuilder("Signed in. Attributes:\n");
                // Copying into a TreeMap sorts the attributes by name, so the page lists them in a
                // fixed order.
                new TreeMap<>(response.getAttributeMap()).forEach((name, value) -> page.append(name + " = " + value + "\n"));
                text(resp, 200, page.toString());
            }
        } catch (AuthnAdapterException e) {
            text(resp, 500, "Error: " + e.getMessage() + "\n");
        }
    }

    private void admin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        AdapterConfigurationGuiDescriptor gui = descriptor.getGuiConfigDescriptor();
        String actionName = req.getParameter("action");
        if (actionName != null) {
            // The action is found by exact name. An unknown name gets 404, and the page is not
            // shown.
            for (ActionDescriptor action : gui.getActions()) {
                if (action.getName().equals(actionName)) {
                    text(resp, 200, action.getAction().actionInvoked(configuration) + "\n");
                    return;
                }
            }
            resp.sendError(404);
            return;
        }
        StringBuilder page = new StringBuilder(descriptor.getName() + "\n" + gui.getDescription() + "\n");
        appendFields(page, "Fields", gui.getFields());
        appendFields(page, "Advanced fields", gui.getAdvancedFields());
        // A TreeSet prints the contract sorted, e.g. "[access_token, email, ...]".
        page.append("\nAttribute contract: " + new TreeSet<>(descriptor.getAttributeContract()) + "\n\nActions:\n");
        for (ActionDescriptor action : gui.getActions()) {
            page.append(action.getName() + ": " + action.getDescription() + " (/admin?action="
                    + URLEncoder.encode(action.getName(), StandardCharsets.UTF_8).replace("+", "%20") + ")\n");
        }
        text(resp, 200, page.toString());
    }

    private void appendFields(StringBuilder page, String title, List<FieldDescriptor> list) {
        page.append("\n" + title + ":\n");
        for (FieldDescriptor field : list) {
            // Encrypted text fields print a fixed mask in place of their value.
            boolean masked = field instanceof TextFieldDescriptor && ((TextFieldDescriptor) field).isEncrypted();
            // Shows the configured value, after defaults and trimming, not the raw setting.
            page.append(field.getName() + " = " + (masked ? "********" : configuration.getFieldValue(field.getName())) + "\n");
        }
    }

    /**
     * Status and content type are set before getWriter, so the UTF-8 charset applies to the
     * writer.
     */
    private static void text(HttpServletResponse resp, int status, String body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().write(body);
    }
}
