/*
 * Builds one server request from setter-filled fields, sends it as a URL-encoded POST and applies
 * the JSON answer to local storage, shared preferences and currentUser. startSync chooses the
 * route: online it calls makeConnection, offline it queues write actions in datasourceWriter or
 * serves a cached answer. startASync runs startSync on one shared background thread.
 * makeConnection encodes any upload first, posts requestValues or the pairs fields builds, marks
 * the records sent, then checks status and dispatches by action. Failures routed through fail
 * reach the callback's onFailure, and complete signals success to the callback type it matches.
 */
package renbedor.LiCore.communication;

import static renbedor.LiCore.communication.LiRequestConst.*;

import android.database.Cursor;
import android.location.Location;
import android.util.Base64;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiErrorHandler.RenbedorResponse;
import renbedor.LiCore.LiLocationCallback;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.LiIapDBmanager;
import renbedor.kit.IAP.UserInventory;
import renbedor.kit.Social.LiInitializerCallbacks;

/**
 * One request to the Renbedor server: built by setters, sent as a form POST, its answer applied locally.
 */
public class LiObjRequest extends LiCoreManager
{
    private static final String TAG = "LiObjRequest";
    /**
     * Shared by all requests; set through setConflictCallback and called only when an answer's
     * status is CONFLICT.
     */
    private static LiCallback.LiCallbackConflict conflictCallback;
    /**
     * One worker thread, so startASync jobs run one at a time in submission order.
     */
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor();

    /**
     * A fresh UUID per object; it is sent as requestID and keys the datasource calls that read,
     * delete or release this request's queued records.
     */
    public String requestID = UUID.randomUUID().toString();
    private RequestAction action;
    private String className;
    private String recordID;
    private QueryKind get;
    private LiQuery query;
    private RequestCallback callback;
    private Location location;
    private String filePath;
    private String fileFieldName;
    /**
     * Base64 of the file at filePath, filled by HandleUploadFile and sent as fileData.
     */
    private String fileData;
    private String signedData;
    /**
     * When set, params returns it instead of the parameters object.
     */
    private String parametersString;
    private LiJSONObject parameters = new LiJSONObject();
    /**
     * When set, makeConnection posts exactly these pairs and fields is not called.
     */
    private List<NameValuePair> requestValues;

    public interface LiCallbackInitialize
    {
        void onFailure(LiErrorHandler error);

        void onCompleteInitialize();
    }

    public void setAction(RequestAction action)
    {
        this.action = action;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public void setRecordID(String recordID)
    {
        this.recordID = recordID;
    }

    public void setRequestID(String requestID)
    {
        this.requestID = requestID;
    }

    public void setGet(QueryKind get)
    {
        this.get = get;
    }

    public void setQueryToRequest(LiQuery query)
    {
        this.query = query;
    }

    public void setCallback(RequestCallback callback)
    {
        this.callback = callback;
    }

    public void setLocation(Location location)
    {
        this.location = location;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public void setFileFieldName(String fileFieldName)
    {
        this.fileFieldName = fileFieldName;
    }

    public void setSignedData(String signedData)
    {
        this.signedData = signedData;
    }

    public void setStringParametersArray(String parametersString)
    {
        this.parametersString = parametersString;
    }

    public void setParametersArrayValue(LiJSONObject parameters)
    {
        this.parameters = parameters;
    }

    /**
     * A put failure is only logged, so the key is left out of the request.
     */
    public void addParametersArrayValue(String key, Object value)
    {
        try
        {
            parameters.put(key, value);
        }
        catch (LiJSONException e)
        {
            LiLogger.LogError(TAG, "Failed adding parameter " + key);
        }
    }

    public void setRequestValues(List<NameValuePair> requestValues)
    {
        this.requestValues = requestValues;
    }

    /**
     * Puts the unsent actions for requestID and className, as one JSON array string, in the params
     * field. With none it sends an empty string, which updateProfile in ProfileData checks for.
     */
    public List<NameValuePair> BuildWriteRequest() throws LiJSONException
    {
        LiJSONArray actions = datasourceReader.getUnSentActions(requestID, className);
        return fields(actions.length() > 0 ? actions.toString() : "");
    }

    private List<NameValuePair> fields(String params)
    {
        // Alternating name and value: each even index is a field name and the next entry is its
        // value. For example, with no location both latitude and longitude are null and left out
        // of the form.
        String[] pairs = { ACTION, action.name(), getPostParametersArrayTag(), params, CLASS_NAME, className,
                RECORD_ID, recordID, REQUEST_ID, requestID, APP_ID, LiConfig.getApplicationId(),
                APP_KEY, RENBEDOR_APPLICATION_KEY, USER_ID, currentUser.UserID, DEVICE_UID, Renbedor.getDeviceUID(),
                SESSION_ID, mSessionUdid, QUERY, get == null ? null : get.name(),
                FILTER, query == null ? null : query.filter.filter.toString(), SIGNED_DATA, signedData,
                LATITUDE, location == null ? null : String.valueOf(location.getLatitude()),
                LONGITUDE, location == null ? null : String.valueOf(location.getLongitude()),
                FILE_FIELD_NAME, fileFieldName, FILE_DATA, fileData };
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        // Steps by two; a null value drops its whole pair, while an empty string is still sent.
        for (int i = 0; i < pairs.length; i += 2)
        {
            if (pairs[i + 1] != null)
                values.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        }
        return values;
    }

    private String params()
    {
        // parametersString wins over parameters; the default parameters is an empty JSON object.
        return parametersString != null ? parametersString : parameters.toString();
    }

    /**
     * Only the field name and file path go in, never the file bytes; offline queuing and
     * deleteSentFile receive this form.
     */
    private String fileParams()
    {
        LiJSONObject json = new LiJSONObject();
        try
        {
            json.put("fieldName", fileFieldName);
            json.put("filePath", filePath);
        }
        catch (LiJSONException e)
        {
            LiLogger.LogError(TAG, e.getMessage());
        }
        return json.toString();
    }

    /**
     * Joins the pairs as name=value with '&', both URL-encoded in UTF-8, so a value such as a b&c
     * is sent as a+b%26c.
     */
    private static String post(List<NameValuePair> values) throws IOException
    {
        StringBuilder body = new StringBuilder();
        for (NameValuePair pair : values)
        {
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(pair.getName(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(pair.getValue(), StandardCharsets.UTF_8));
        }
        // Each call opens a new connection to LiConfig.getServerAddress, with ten-second connect
        // and read timeouts.
        HttpURLConnection connection = (HttpURLConnection) URI.create(LiConfig.getServerAddress()).toURL().openConnection();
        try
        {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status but 200 becomes an IOException, which makeConnection turns into
            // COMMUNICATION_ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream())
            {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * Only COMMUNICATION_ERROR releases requestID through datasourceWriter.releaseRequest. The
     * error is returned rather than thrown, so callers write throw fail(...) and the callback is
     * notified before the throw.
     */
    private LiErrorHandler fail(RenbedorResponse type, String message)
    {
        LiErrorHandler error = new LiErrorHandler(type, message);
        if (type == RenbedorResponse.COMMUNICATION_ERROR)
            datasourceWriter.releaseRequest(requestID);
        if (callback != null)
            callback.onFailure(error);
        return error;
    }

    public LiRequestConst.LiObjResponse makeConnection() throws LiErrorHandler
    {
        LiJSONObject answer;
        // An upload whose bytes are not yet loaded reads them now; a read failure throws straight
        // out, without passing through fail.
        if (action == RequestAction.UPLOAD_FILE && fileData == null)
            HandleUploadFile(this);
        try
        {
            // requestValues, if set, is posted as is; otherwise fields builds the form from this
            // object's state and params.
            answer = new LiJSONObject(post(requestValues != null ? requestValues : fields(params())));
        }
        catch (IOException | LiJSONException e)
        {
            throw fail(RenbedorResponse.COMMUNICATION_ERROR, String.valueOf(e.getMessage()));
        }
        // datasourceWriter is told the request was sent as soon as an answer parses, before its
        // status is read, so this also happens for a CONFLICT or error status.
        if (action == RequestAction.UPLOAD_FILE)
            datasourceWriter.deleteSentFile(requestID, className, recordID, fileParams());
        else
            datasourceWriter.deleteSent(requestID);
        LiRequestConst.LiObjResponse response = new LiRequestConst.LiObjResponse();
        response.data = answer;
        try
        {
            String status = answer.getString("status");
            // The conflict listener gets the answer's data first; the thrown CONFLICT_ERROR is
            // then caught below and sent through fail.
            if ("CONFLICT".equals(status))
            {
                if (conflictCallback != null)
                    conflictCallback.onConflict(action, answer.getJSONObject("data"));
                throw new LiErrorHandler(RenbedorResponse.CONFLICT_ERROR, answer.optString("message"));
            }
            // Any status other than OK and CONFLICT is mapped by RenbedorResponse.valueOf on the
            // answer's code, which must match an enum name.
            if (!"OK".equals(status))
                throw new LiErrorHandler(RenbedorResponse.valueOf(answer.getString("code")), answer.optString("message"));
            response.LiRespType = RenbedorResponse.RESPONSE_SUCCESSFUL;
            response.newObjID = answer.optString("objectID", null);
            switch (action)
            {
                case REGISTER_DEVICE:
                case GET_USER:
                    // The row id is the server's objectID when given, else recordID. The User row
                    // is updated, currentUser is rebuilt from it, and that id is returned as
                    // newObjID.
                    String id = response.newObjID != null ? response.newObjID : recordID;
                    datasourceWriter.updateIfExist("User", id, answer.getJSONObject("data"), null);
                    Cursor cursor = datasourceReader.getRow("User", id);
                    cursor.moveToFirst();
                    currentUser = new User(cursor);
                    cursor.close();
                    response.newObjID = id;
                    break;
                case GET_PROFILE_DATA:
                    // Replaces the shared userProfileData and stores its dictionary form under the
                    // user profile preferences name.
                    userProfileData = new ProfileData(answer.getJSONObject("data"));
                    sharedPrefrences.putMapValueToSharedPref(userProfileData.dictionaryRepresentation(), getUserProfilePrefs());
                    break;
                case GET_PROFILE_SETTING:
                    sharedPrefrences.putMapValueToSharedPref(answer.getJSONObject("data"), getProfileSettingsPrefs());
                    // The whole answer is cached by action name, and startSync returns it when
                    // offline.
                    datasourceWriter.putGet(action.name(), answer.toString());
                    break;
                case GET_STORE:
                    LiIapDBmanager.storeStore(answer.getJSONObject("data"));
                    datasourceWriter.putGet(action.name(), answer.toString());
                    break;
                case GET_INVENTORY:
                    // Each item gives a good id and quantity; the list reaches only a
                    // GetVirtualGoodInventory callback.
                    LiJSONArray items = answer.getJSONArray("data");
                    List<UserInventory> list = new ArrayList<UserInventory>();
                    for (int i = 0; i < items.length(); i++)
                    {
                        LiJSONObject item = items.getJSONObject(i);
                        list.add(new UserInventory(item.getString("UserInventoryGoodID"), item.getInt("UserInventoryQuantity")));
                    }
                    if (callback instanceof RequestCallback.GetVirtualGoodInventory)
                        ((RequestCallback.GetVirtualGoodInventory) callback).onCompleteGetInventory(list);
                    break;
                default:
                    break;
            }
        }
        catch (LiJSONException e)
        {
            // A JSON read failure while applying the answer is reported as SERVER_ERROR.
            throw fail(RenbedorResponse.SERVER_ERROR, e.getMessage());
        }
        catch (LiErrorHandler e)
        {
            // Status errors go through fail so the callback hears of them.
            throw fail(e.getErrorType(), e.getMessage());
        }
        complete();
        return response;
    }

    /**
     * Tests the callback type in this order and notifies only the first match, so a callback
     * implementing two of these interfaces gets just one call. The location callback gets the
     * location field, which may be null.
     */
    private void complete()
    {
        if (callback instanceof RequestCallback.GetStoreCallback)
            ((RequestCallback.GetStoreCallback) callback).onCompleteGetStore();
        else if (callback instanceof LiInitializerCallbacks.GetProfileCallBack)
            ((LiInitializerCallbacks.GetProfileCallBack) callback).onComplete();
        else if (callback instanceof LiLocationCallback)
            ((LiLocationCallback) callback).onLocationReceived(location);
    }

    public LiRequestConst.LiObjResponse startSync() throws LiErrorHandler
    {
        // Online, every action goes to the server directly.
        if (isOnline)
            return makeConnection();
        LiRequestConst.LiObjResponse response = new LiRequestConst.LiObjResponse();
        switch (action)
        {
            // Write actions are queued with their params, or with the file field name and path for
            // uploads. They are flagged as a User action when className is User.
            case UPDATE_DEVICE:
            case UPDATE_POSITION:
            case UPDATE_PROFILE:
            case UPLOAD_FILE:
                datasourceWriter.addAction(action.name(), className, recordID,
                        action == RequestAction.UPLOAD_FILE ? fileParams() : params(), "User".equals(className));
                response.LiRespType = RenbedorResponse.RESPONSE_SAVED_OFFLINE;
                break;
            // Read actions are served from the answer makeConnection last cached; with none, the
            // request fails.
            case GET_STORE:
            case GET_PROFILE_SETTING:
                String cached = datasourceWriter.getGet(action.name());
                if (cached == null)
                    throw fail(RenbedorResponse.COMMUNICATION_ERROR, "Offline, nothing cached");
                try
                {
                    response.data = new LiJSONObject(cached);
                }
                catch (LiJSONException e)
                {
                    throw fail(RenbedorResponse.COMMUNICATION_ERROR, e.getMessage());
                }
                response.LiRespType = RenbedorResponse.RESPONSE_SUCCESSFUL;
                break;
            default:
                throw fail(RenbedorResponse.COMMUNICATION_ERROR, "Offline");
        }
        complete();
        return response;
    }

    /**
     * Runs startSync off the calling thread; requests started this way reach the server in the order they were started.
     */
    public void startASync()
    {
        // Errors are only logged here; those that pass through fail have already reached the
        // callback.
        ASYNC.execute(new Runnable()
        {
            public void run()
            {
                try
                {
                    startSync();
                }
                catch (LiErrorHandler e)
                {
                    LiLogger.LogError(TAG + " " + action, e.getMessage());
                }
            }
        });
    }

    public static void loadCurrentUser(String id)
    {
        // Ignores an empty id or the text null as well as a null reference.
        if (id == null || id.isEmpty() || "null".equals(id))
            return;
        // The cached User row, if any, fills currentUser at once; the GET_USER request then
        // refreshes the row and currentUser in the background.
        Cursor cursor = datasourceReader.getRow("User", id);
        if (cursor.moveToFirst())
            currentUser = new User(cursor);
        cursor.close();
        LiObjRequest request = new LiObjRequest();
        request.setAction(RequestAction.GET_USER);
        request.setClassName("User");
        request.setRecordID(id);
        request.startASync();
    }

    public static void RemoveAWScredentials()
    {
        S3_ACCESS_KEY = "";
        S3_SECRET_KEY = "";
        S3_SESSION_TOKEN = "";
    }

    public static void HandleUploadFile(LiObjRequest req) throws LiErrorHandler
    {
        try
        {
            // Reads the whole file into memory and encodes it as Base64 without line breaks.
            req.fileData = Base64.encodeToString(Files.readAllBytes(new File(req.filePath).toPath()), Base64.NO_WRAP);
        }
        catch (IOException e)
        {
            // On a read failure the queued upload record is removed before INPUT_VALUES_ERROR is
            // thrown.
            datasourceWriter.deleteSentFile(req.requestID, req.className, req.recordID, req.fileParams());
            throw new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR, "Cannot read file " + req.filePath);
        }
    }

    public static void setConflictCallback(LiCallback.LiCallbackConflict callback)
    {
        conflictCallback = callback;
    }

    /**
     * These getters return fixed key names, not device values; getDeviceToken returns the key from
     * LiRequestConst.
     */
    public static String getDeviceName()
    {
        return "DeviceName";
    }

    public static String getDeviceUdid()
    {
        return "DeviceUdid";
    }

    public static String getDeviceSendPush()
    {
        return "DeviceSendPush";
    }

    public static String getDeviceSystemVersion()
    {
        return "DeviceSystemVersion";
    }

    public static String getDevicePlatform()
    {
        return "DevicePlatform";
    }

    public static String getDeviceSdkVersion()
    {
        return "DeviceSdkVersion";
    }

    public static String getDeviceFrameworkVersion()
    {
        return "DeviceFrameworkVersion";
    }

    public static String getDeviceLanguage()
    {
        return "DeviceLanguage";
    }

    public static String getDeviceToken()
    {
        return LiRequestConst.getDeviceToken();
    }
}
