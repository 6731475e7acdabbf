/*
 * Sends a multipart/form-data POST that must be built in a fixed order. The constructor configures
 * the connection and opens its output stream, each add call writes one part delimited by the
 * boundary, and finish writes the closing boundary, checks the status and returns the body. Text
 * goes through writer, while file bytes go straight to out, the stream beneath it, so every switch
 * between the two is preceded by a flush. An instance serves one request; finish closes both
 * streams and the connection.
 */
package zalvirex.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A multipart/form-data POST, built part by part: the constructor opens the connection, the add
 * methods write the parts and finish sends the request and returns the reply's lines.
 */
public class MultipartRequest {
    private static final String LINE_END = "\r\n";
    /**
     * The boundary is the current time in milliseconds after four dashes; it is not checked
     * against the parts' contents.
     */
    private final String boundary = "----" + System.currentTimeMillis();
    private final HttpURLConnection connection;
    private final String charset;
    private final OutputStream out;
    private final PrintWriter writer;

    public MultipartRequest(String url, String charset, String team) throws IOException {
        this.charset = charset;
        connection = StreamUtils.open(url, team);
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream connects, so the method and headers above must already be set.
        out = connection.getOutputStream();
        // Autoflush acts only on println, not on append, which is why every method flushes
        // explicitly.
        writer = new PrintWriter(new OutputStreamWriter(out, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE_END);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_END);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_END);
        writer.append(LINE_END);
        // A null value is sent as an empty field.
        writer.append(value == null ? "" : value).append(LINE_END);
        writer.flush();
    }

    public void addFilePart(String fieldName, File file) throws IOException {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        writer.append("--").append(boundary).append(LINE_END);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
        writer.append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append(LINE_END);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_END);
        writer.append(LINE_END);
        // This flush makes the part's headers reach out before the raw file bytes written directly
        // to it.
        writer.flush();

        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            out.flush();
        } finally {
            in.close();
        }
        writer.append(LINE_END);
        writer.flush();
    }

    /**
     * Ends the request and returns the reply, line by line. A status other than 200 throws
     * IOException.
     */
    public List<String> finish() throws IOException {
        // Closing the writer also closes out, which ends the request body before the status is
        // read.
        writer.append("--").append(boundary).append("--").append(LINE_END);
        writer.close();
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("Server returned status " + status);
            String reply = StreamUtils.readStream(connection.getInputStream());
            // Lines are split on "\n" only, so with CRLF replies a trailing "\r" stays on each
            // line; an empty reply gives a list of one empty string.
            return new ArrayList<String>(Arrays.asList(reply.split("\n")));
        } finally {
            connection.disconnect();
        }
    }
}
