/*
 * Wraps the app's calls to its backend behind one shared instance. createInstance must run first
 * to build an OkHttp client with the extra key store, fixed timeouts and the table of action URLs;
 * getInstance returns null until then. Most public methods build a parameter map, often holding
 * the user and password kept since login, and pass it to one of three sendPost overloads, which
 * return the response text or throw on a non-2xx status. The method then turns that text into a
 * DTO, a boolean or null. Uploads stream a form body whose image part is Base64- and URL-encoded
 * chunk by chunk while reporting progress.
 */
package com.mibebex.ovbtools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibebex.ovbtools.dto.BarCodeValidationResponse;
import com.mibebex.ovbtools.dto.CountriesResponse;
import com.mibebex.ovbtools.dto.Document;
import com.mibebex.ovbtools.dto.DocumentUploadResponse;
import com.mibebex.ovbtools.dto.LoginResponse;
import com.mibebex.ovbtools.tools.AdditionalKeyStoresSSLSocketFactory;
import com.mibebex.ovbtools.tools.LogCollector;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import okio.BufferedSink;

public class Server {
    /**
     * Common prefix of the push registration, settings, logs, version and notifications URLs
     * registered in the constructor.
     */
    private static final String API_PUSH_NOTIFICATIONS_URL = "https://push.example/notifications/";

    /**
     * Keys into actionURLs. The constructor registers URLs for all of them except ACTION_LOGIN,
     * ACTION_BAR and ACTION_UPLOAD_DOCUMENT, which must be supplied through setActionURL before
     * login, validateBarCode or uploadDocument is used.
     */
    public static final int ACTION_COUNTRIES=0; 
    public static final int ACTION_LOGIN=1; 
    public static final int ACTION_BAR=2; 
    public static final int ACTION_UPLOAD_DOCUMENT=3;  
    public static final int ACTION_GCM_REG=4;  
    public static final int ACTION_UPDATE_AVAIL_TIME=5;  
    public static final int ACTION_GET_AVAIL_TIME=6;  
    public static final int ACTION_SEND_LOGS=7;  
    public static final int ACTION_VERSION=8; 
    public static final int ACTION_NOTIFICATIONS=9;

    private static final String PARAMETER_SEPARATOR = "&";
    private static final String NAME_VALUE_SEPARATOR = "=";
    /**
     * Marker that hasUpdatedAppVersion looks for in the version reply, compared without regard to
     * case.
     */
    private static final String VERSION_NOT_LATEST_ERROR="NOT_LATEST";

    /**
     * Maps each ACTION_ code to its endpoint; getActionURL reads it while holding a lock on the
     * map itself.
     */
    private Map<Integer, String> actionURLs = new HashMap<Integer, String>();

    private static Server instance;

    private KeyStore keyStore;
    private OkHttpClient httpClient;

    /**
     * Credentials from the last login call, which addAuthToParams sends with most requests; both
     * are null until login and again after a failed one.
     */
    private String currentUser;
    private String currentPassword;
    private String androidID;

    private ObjectMapper objectMapper;

    /**
     * Lets a sendPost overload write the request body straight into OkHttp's sink instead of
     * building it first; the upload uses this to stream the encoded image.
     */
    private interface OutputStreamWriter {
        void write(OutputStream out) throws IOException;
    }

    /**
     * Receives progress as raw file bytes read so far against the file's length, not as encoded
     * bytes sent.
     */
    public static interface OnFileProgressListener {
        void onFileProgress(long progress, long total);
    }

    /**
     * Builds the client with a socket factory made from the given key store (a null key store
     * throws here), a 15 s connect and 30 s read timeout, and the default URL table. The JSON
     * mapper ignores unknown fields, so extra fields in a server reply don't break DTO parsing.
     */
    private Server(KeyStore keyStore, String androidID) {
        this.keyStore = keyStore;
        this.androidID = androidID;
        this.httpClient = new OkHttpClient();
        this.httpClient.setSslSocketFactory(createAdditionalCertsSSLSocketFactory());
        this.httpClient.setConnectTimeout(15000, TimeUnit.MILLISECONDS);
        this.httpClient.setReadTimeout(30000,TimeUnit.MILLISECONDS);

        actionURLs.put(ACTION_COUNTRIES,"https://portal.example/php/public/mobile_tools/countries.php?nr=15");
        actionURLs.put(ACTION_GCM_REG,API_PUSH_NOTIFICATIONS_URL+"register.php?type=android");
        actionURLs.put(ACTION_UPDATE_AVAIL_TIME,API_PUSH_NOTIFICATIONS_URL+"settings.php");
        actionURLs.put(ACTION_GET_AVAIL_TIME,API_PUSH_NOTIFICATIONS_URL+"settings.php?user_id=");
        actionURLs.put(ACTION_SEND_LOGS,API_PUSH_NOTIFICATIONS_URL+"logs.php");
        actionURLs.put(ACTION_VERSION,API_PUSH_NOTIFICATIONS_URL+"version.php?type=android&version=%s");
        actionURLs.put(ACTION_NOTIFICATIONS,API_PUSH_NOTIFICATIONS_URL+"notifications.php?user_id=");

        objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    
    }

    /**
     * Replaces any earlier instance. It must be called before getInstance, which otherwise returns
     * null.
     */
    public static void createInstance(KeyStore keyStore, String androidID) {
        instance = new Server(keyStore, androidID);
    }

    public static synchronized Server getInstance() {
        return instance;
    }

    /**
     * True once login has stored both credentials and no failure has cleared them.
     */
    public boolean isLoggedIn() {
        return currentUser != null && currentPassword != null;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    /**
     * Appends the URL-encoded current user to the notifications URL, which ends in user_id=.
     */
    public String getNotificationsURL() {
        return getActionURL(ACTION_NOTIFICATIONS) + URLEncoder.encode(getCurrentUser());
    }

    /**
     * Adds or replaces the endpoint that getActionURL returns for the given action.
     */
    public void setActionURL(int action, String url){
        actionURLs.put(action, url);
    }

    /**
     * Posts an empty body and parses the reply. Any failure other than a certificate error returns
     * null, and a reply that can't be parsed leaves countriesResponse as it was.
     */
    public CountriesResponse getCountries() {
        String response = null;
        CountriesResponse countriesResponse = null;

        try {
            response = sendPost(getActionURL(ACTION_COUNTRIES), "");
        } catch (CertificateException e) {
            // response stays null here, so readValue below fails and this prepared certificate
            // error is what the method returns.
            countriesResponse = new CountriesResponse();
            countriesResponse.success = false;
            countriesResponse.text = "Certificate error";
        } catch (Exception e) {
            return null;
        }

        try {
            countriesResponse = objectMapper.readValue(response, CountriesResponse.class);
            return countriesResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return countriesResponse;
    }

    /**
     * Stores the credentials first because addAuthToParams reads them from the fields. A transport
     * error or an unparsable reply clears them and returns null; a parsed reply with success false
     * clears them but is still returned.
     */
    public LoginResponse login(String user, String password) {
        currentUser = user;
        currentPassword = password;

        String response = null;
        Map<String, String> post = new HashMap<String, String>();
        try {
            addAuthToParams(post);
            post.put("android_id", androidID);
              
            response = sendPost(getActionURL(ACTION_LOGIN), post);
        } catch (Exception e) {
            currentUser = currentPassword = null;
            return null;
        }

        try {
            LoginResponse loginResponse = objectMapper.readValue(response, LoginResponse.class);
            if (!loginResponse.success) {
                // A refused login leaves no one logged in
                currentUser = currentPassword = null;
            }
            return loginResponse;
        } catch (IOException e) {
            e.printStackTrace();
            currentUser = currentPassword = null;
            return null;
        }
    }

    /**
     * Sends the barcode with credentials and device id. Any network or parse failure returns null
     * rather than the empty response object created first.
     */
    public BarCodeValidationResponse validateBarCode(String barcode) {
        BarCodeValidationResponse response = new BarCodeValidationResponse();

        try {
            Map<String, String> params = new HashMap<String, String>();
            addAuthToParams(params);
            params.put("barcode", barcode);
            params.put("android_id", androidID);

            String str = sendPost(getActionURL(ACTION_BAR), params);

            response = objectMapper.readValue(str, BarCodeValidationResponse.class);
        } catch (Exception e) {
            return null;
        }

        return response;
    }

    /**
     * Sends the user, push registration id and device id, and returns true as soon as the post
     * gets a 2xx status, whatever the reply says.
     */
    public boolean registerDevice(String userId, String regId) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("user_id", userId);
            params.put("gcm_reg_id", regId);
            params.put("android_id", androidID);

            // String.format with no arguments returns the URL unchanged as long as it holds no
            // format specifiers, and the registered URL holds none.
            String url = String.format(getActionURL(ACTION_GCM_REG));
            String res = sendPost(url, params);
            Log.d("fcm",url);
            Log.d("fcm",res);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Posts credentials and device id to the given URL and returns the text of the link field of
     * the JSON reply. A failed post, unparsable JSON or a missing link field gives null.
     */
    public String getLink(String url) {

        String response = null;
        try {

            Map<String, String> params = new HashMap<String, String>();
            addAuthToParams(params);
            params.put("android_id", androidID);

            response = sendPost(url, params);
        } catch (Exception e) {
            return null;
        }

        try {
            JsonNode node = objectMapper.readTree(response);
            return node.get("link").asText();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Sends the chosen window as its enum name (e.g. BETWEEN_8_20) for the current user and
     * returns true only if the post got a 2xx status. A null argument throws inside the try and
     * yields false.
     */
    public boolean updateAvailableTime(OVBToolsApplication.NotificationAcceptance time) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("user_id", getCurrentUser());
            params.put("available_time", time.name().toUpperCase());
            params.put("android_id", androidID);

            sendPost(getActionURL(ACTION_UPDATE_AVAIL_TIME), params);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The user id is appended raw to the URL and is also sent in the body.
     */
    public OVBToolsApplication.NotificationAcceptance getAvailableTime() {
        try {

            Map<String, String> params = new HashMap<String, String>();

            params.put("user_id", getCurrentUser());
            String str = sendPost(getActionURL(ACTION_GET_AVAIL_TIME) + getCurrentUser(), params);

            // the value is on the last line of the response
            String[] vals = str.split("\\r?\\n");
            // split drops trailing empty strings, so a reply of "ok\nNEVER\n" gives ["ok",
            // "NEVER"] and so NEVER. An empty reply gives [""], valueOf fails and null is
            // returned, as it is for any unknown name.
            String val = vals[vals.length - 1].trim();

            return OVBToolsApplication.NotificationAcceptance.valueOf(val);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true when the reply contains NOT_LATEST in any case, meaning the server reports the
     * given version as outdated; any error gives false. The version is put both into the URL's %s
     * and into the body.
     */
    public boolean hasUpdatedAppVersion(String version){
    try {

        Map<String, String> params = new HashMap<String, String>();
        params.put("version", version);

        String res = sendPost(String.format(getActionURL(ACTION_VERSION),version), params);
        return res.toLowerCase().contains(VERSION_NOT_LATEST_ERROR.toLowerCase());
    }catch (Exception e) {
        e.printStackTrace();
        return false;
    } 
    }

    /**
     * Serializes the entries to a JSON array and posts it as the raw body; failures are only
     * logged.
     */
    public void sendLogs(List<LogCollector.LogEntry> entries) {
        try {
            String str = objectMapper.writeValueAsString(entries);

            sendPost(getActionURL(ACTION_SEND_LOGS), str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False when there is no active network or the active one isn't connected.
     */
    public boolean hasNetwork(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public OkHttpClient getClient() {
        return httpClient;
    }

    /**
     * Streams a form body of credentials, document id, page number, barcode and device id,
     * followed by document= and the image. The length -1 marks the size as unknown, because the
     * encoded image isn't measured beforehand.
     */
    public DocumentUploadResponse uploadDocument(final Document document, final OnFileProgressListener onFileProgressListener) {
        DocumentUploadResponse response = new DocumentUploadResponse();

        String str = null;
        try {
            final Map<String, String> params = new HashMap<String, String>();
            addAuthToParams(params);
            params.put("document_id", document.getDocumentIDForBackend());
            params.put("page_number", String.valueOf(document.pageNumber));
            params.put("barcode", document.barcode);
            params.put("android_id", androidID);

            str = sendPost(getActionURL(ACTION_UPLOAD_DOCUMENT), new OutputStreamWriter() {
                @Override
                public void write(OutputStream out) throws IOException {
                    try {
                        // params is never empty, because addAuthToParams always puts the user and
                        // password keys, so the & before document always follows a real pair.
                        out.write(format(params, "utf-8").getBytes());
                        out.write("&document=".getBytes());

                        writeFileToStreamBase64(document.imagePath, out, onFileProgressListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A missing or unreadable image fails the upload instead of sending it cut short
                        throw new IOException(e);
                    }
                }
            }, -1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // A failed post has already returned null above, but an unparsable reply returns the empty
        // response built at the start.
        try {
            response = objectMapper.readValue(str, DocumentUploadResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Any failure, including a null key store, becomes a RuntimeException, so the constructor and
     * createInstance throw instead of building a client.
     */
    private SSLSocketFactory createAdditionalCertsSSLSocketFactory() {
        try {
            if (keyStore == null) {
                throw new RuntimeException("keystore must not be null");
            }
            return new AdditionalKeyStoresSSLSocketFactory(keyStore);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String getActionURL(int action) {
        synchronized (actionURLs) {
             return actionURLs.get(action);
        }
    }

    /**
     * Copies the stored credentials into the map; before login both values are null.
     */
    private void addAuthToParams(Map<String, String> params) {
        params.put("user", currentUser);
        params.put("password", currentPassword);
    }

    /**
     * Form-encodes the map, runs the call synchronously on the calling thread and returns the body
     * text. A non-2xx status closes the body and throws an IOException naming the response. Every
     * exception is printed and then rethrown, so callers decide what it means.
     */
    private String sendPost(String url, Map<String, String> params) throws Exception {
        Log.d("Server", url);

        try {
            FormEncodingBuilder builder = new FormEncodingBuilder();

            Iterator<Entry<String, String>> it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                builder.add(entry.getKey(), entry.getValue());
            }

            RequestBody body = builder.build();

            Request request = new Request.Builder().url(url).post(body).build();

            Log.d("Request", request.toString());

            // execute blocks until the reply arrives, so this must not run on Android's main
            // thread.
            Response response = httpClient.newCall(request).execute();

            if (!response.isSuccessful()) {
                // Closing the unread body frees the connection before the exception is thrown.
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            String str = response.body().string();
            Log.d("Server", str);

            return str;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Posts a string as the body, declaring its exact UTF-8 byte length computed the same way the
     * writer encodes it, so the declared length matches the bytes written.
     */
    private String sendPost(String url, String data) throws Exception {
        return sendPost(url, new OutputStreamWriter() {
            @Override
            public void write(OutputStream out) {
                try {
                    out.write(data.getBytes("utf-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, data.getBytes("utf-8").length);
    }

    /**
     * The caller writes the body itself; contentLength is reported as given, with -1 meaning
     * unknown. The body is always labelled as form data, including the JSON sent by sendLogs.
     */
    private String sendPost(String url, final OutputStreamWriter outputStreamWriter, final int contentLength) throws Exception {
        Log.d("Server", url);

        try {
            RequestBody body = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse("application/x-www-form-urlencoded");
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // Hands the sink's stream to the writer, so nothing is buffered here first.
                    outputStreamWriter.write(sink.outputStream());
                }

                @Override
                public long contentLength() throws IOException {
                    return contentLength;
                }
            };

            Request request = new Request.Builder().url(url).post(body).build();

            Response response = httpClient.newCall(request).execute();

            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            String str = response.body().string();
            Log.d("Server", str);

            return str;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Reads the file in 2048-byte chunks and Base64-encodes each into baos without line breaks. It
     * then URL-encodes the text produced so far, writes it to out and empties baos. The encoder
     * holds back bytes that don't complete a 3-byte group until the next write, and close() emits
     * them with padding, which is why a tail is written after the loop. For a 5000-byte file the
     * listener sees 2048, 4096 and 5000 out of 5000.
     */
    private void writeFileToStreamBase64(String filename, OutputStream out, OnFileProgressListener onFileProgressListener) throws Exception {
        File f = new File(filename);
        FileInputStream is = new FileInputStream(f);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // NO_CLOSE keeps baos open when bos is closed, so the final encoded tail can still be read
        // from it.
        Base64OutputStream bos = new Base64OutputStream(baos, Base64.NO_CLOSE | Base64.NO_WRAP);

        long fileLen = f.length();
        long bytesRead = 0;

        byte buffer[] = new byte[2048];

        int len = is.read(buffer);
        while (len != -1) {
            bos.write(buffer, 0, len);
            baos.flush();

            // URL-encode the Base64 chunk produced so far
            byte[] src_enc = URLEncoder.encode(baos.toString(), "utf-8").getBytes("utf-8");
            out.write(src_enc, 0, src_enc.length);

            bytesRead += len;

            if (onFileProgressListener != null) {
                onFileProgressListener.onFileProgress(bytesRead, fileLen);
            }

            len = is.read(buffer);

            // Emptied after each pass so the next chunk's text holds only new output.
            baos.reset();
        }

        bos.flush();
        bos.close();

        byte[] tail_enc = URLEncoder.encode(baos.toString(), "utf-8").getBytes("utf-8");
        out.write(tail_enc, 0, tail_enc.length);

        baos.close();

        is.close();
    }

    /**
     * Joins name=value pairs with &, URL-encoding both in the given charset; a null value becomes
     * an empty value. Pairs follow the map's iteration order, so {a: "x y", b: null} gives
     * a=x+y&b= or b=&a=x+y.
     */
    public static String format(Map<String, String> parameters, String charset) {
        StringBuilder result = new StringBuilder();
        for (String name: parameters.keySet()) {
            String encodedName = encode(name, charset);
            String value = parameters.get(name);
            String encodedValue = value != null ? encode(value, charset) : "";
            if (result.length() > 0) {
                result.append(PARAMETER_SEPARATOR);
            }
            result.append(encodedName);
            result.append(NAME_VALUE_SEPARATOR);
            result.append(encodedValue);
        }

        return result.toString();
    }

    /**
     * A null charset falls back to UTF-8; an unsupported one is rethrown as
     * IllegalArgumentException.
     */
    private static String encode(String content, String encoding) {
        try {
            return URLEncoder.encode(content, (encoding != null) ? encoding : "UTF-8");
        }
        catch (UnsupportedEncodingException problem) {
            throw new IllegalArgumentException(problem);
        }
    }
}
