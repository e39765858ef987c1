/*
 * Provides blocking HTTP helpers on the Apache HttpClient: a GET that returns the body as text, a
 * byte download wrapped in nested retry loops, a background file download, and a gzip-compressed
 * JSON POST that reports its outcome as an integer code. Most requests get a fresh client from
 * createHttpClient, but upload builds its own with only timeouts set. Retries happen only when no
 * response arrives at all, and any status that is received ends the call. The static requesting
 * flag is set around each execute in syncGet and tryDownloadBytes, and the string table decoded at
 * class load supplies header names, values and result markers.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import cn.jpush.android.api.DownloadCallback;

/**
 * All members are static, so callers use the class directly and share the requesting flag and the
 * string table.
 */
public final class HttpUtils
{

    /*
     * 请求是否进行中变量，请求发起时置为true
     */
    public static boolean requesting;

    /*
     * 类加载时解码的字符串表
     */
    private static final String[] strings;

    /**
     * Runs once at class load: every table entry passes through decode before any method can read
     * it, and requesting starts out false.
     */
    static
    {
        strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
        };
        requesting = false;
    }

    /**
     * 按位置循环异或解码字符串
     */
    private static String decode(String encoded)
    {
        // XORs each character with a key picked by its index modulo 5, so the key sequence repeats
        // every five characters; an empty input returns an empty string.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // For example, index 7 gives 7 % 5 = 2, which selects key 100, and index 10 wraps back
            // to key 127.
            switch (i % 5)
            {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance across the table.
        return new String(chars).intern();
    }

    /**
     * 同步方式get请求 请求无响应时最多尝试5次，单次请求超时30秒
     *
     * @param request 请求地址(包括参数)
     * @param tryTime 未使用
     * @param retryInterval 无响应时重试间隔时间(200<=interval<=60000，否则为2000)
     * @return
     */
    public static String syncGet(String request, int tryTime, long retryInterval)
    {
        new StringBuilder(strings[8]).append(request).toString();
        Logger.debug();

        int failedTimes = 0; // 已经失败的次数
        // An out-of-range interval falls back to 2000 ms; for example 100 becomes 2000, while 5000
        // is kept.
        if(retryInterval < 200 || retryInterval > 60*1000)
        {
        	retryInterval = 2*1000;
        }
        
        // The same HttpGet is reused for every attempt, while each attempt gets a new client with
        // fresh 30 second timeouts.
        HttpGet httpGet = new HttpGet(request); // 初始化请求
        httpGet.addHeader(strings[3], strings[14]);

        while (true)
        {
            HttpResponse response = null;
            String resultString = null;
            DefaultHttpClient httpClient = createHttpClient();
            try  
            {  
                // The flag is set just before execute and cleared right after it, whether execute
                // returned or threw.
                requesting = true;
                // Any exception, including a timeout, leaves response null, and that counts as one
                // failed attempt.
                response = httpClient.execute(httpGet);
            }  
            catch (Exception e) 
            {
            	Logger.warnException();
            }
            requesting = false;

            // Any response with a status line ends the loop and the method returns; only a missing
            // response leads to another attempt.
            if (response != null && response.getStatusLine() != null)
            {
                int statusCode = response.getStatusLine().getStatusCode(); // 请求返回码

                // 2xx说明应用服务器请求成功
                if (statusCode >= 200 && statusCode < 300)
                {
                    HttpEntity entity = null;
                    try
                    {
                        entity = response.getEntity();
                        // The body is decoded with the same charset entry that createHttpClient
                        // sets as the content charset.
                        resultString = EntityUtils.toString(entity, strings[13]);
                        if(resultString == null)
                        {
                            Logger.warnException();
                            // A null body is mapped to the strings[11] marker, which is also used
                            // for most error statuses below.
                            resultString = strings[11];
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.warn();
                        resultString = strings[11];
                    }
                    finally
                    {
                        // consumeContent releases the entity stream even when reading the body
                        // threw.
                        if (entity != null)
                        {
                            try
                            {
                                entity.consumeContent();
                            }
                            catch (IOException e)
                            {
                                Logger.errorException();
                            }
                        }
                    }
                }

                // 4xx一般是客户端自身错误导致，一般不用重试重新请求
                else if (statusCode >= 400 && statusCode < 500)
                {
                    if (HttpStatus.SC_BAD_REQUEST == statusCode) // 400
                    {
                        new StringBuilder(strings[9]).append(request).toString();
                        Logger.debug();
                        // Only 400 returns strings[4]; isEmptyResult treats both strings[4] and
                        // strings[11] as empty results.
                        resultString = strings[4];
                    }
                    else if (HttpStatus.SC_UNAUTHORIZED == statusCode) // 401
                    {
                        new StringBuilder(strings[15]).append(request).toString();
                        Logger.debug();
                        resultString = strings[11];
                    }
                    else if (HttpStatus.SC_NOT_FOUND == statusCode) // 404
                    {
                        new StringBuilder(strings[7]).append(request).toString();
                        Logger.debug();
                        resultString = strings[11];
                    }
                    else if (HttpStatus.SC_NOT_ACCEPTABLE == statusCode) // 406
                    {
                        new StringBuilder(strings[2]).append(request).toString();
                        Logger.debug();
                        resultString = strings[11];
                    }
                    else if (HttpStatus.SC_REQUEST_TIMEOUT == statusCode)
                    {
                        new StringBuilder(strings[6]).append(request).toString();
                        Logger.debug();
                        resultString = strings[11];
                    }
                    else if (HttpStatus.SC_CONFLICT == statusCode)
                    {
                        new StringBuilder(strings[10]).append(request).toString();
                        Logger.debug();
                        resultString = strings[11];
                    }
                }

                // 5xx应用服务器导致的错误，不需要重试该请求
                else if (statusCode >= 500 && statusCode < 600)
                {
                    new StringBuilder(strings[12]).append(statusCode).append(strings[0]).append(request).toString();
                    Logger.debug();
                    resultString = strings[11];
                }

                // 其他返回码，不重试
                else
                {
                    new StringBuilder(strings[5]).append(statusCode).append(strings[0]).append(request).toString();
                    Logger.debug();
                    resultString = strings[11];
                }
                // The client is shut down only on this response path. A missing response skips it
                // and goes on to the next attempt.
                httpClient.getConnectionManager().shutdown();
                return resultString;
            }

            // 本次请求失败，则进行尝试
            failedTimes++;

            // 如果已经失败超过可重试次数，则终止请求
            if (failedTimes >= 5)
            {
            	httpGet.abort();
                // strings[1] marks giving up, and isEmptyResult also treats it as empty.
                return strings[1];
            }

            // 启用新的尝试前，先停顿一段时间
            try
            {
                Thread.sleep(retryInterval);
            }
            catch (InterruptedException e)
            {
                // Restoring the interrupt status lets the caller see it. The method returns the
                // same give-up marker as when attempts run out.
                Thread.currentThread().interrupt();
                return strings[1];
            }
        }

    }

    /**
     * 同步方式下载二进制数组 最多进行4轮下载，每轮最多请求5次
     *
     * @param request 请求地址
     * @param retryTimes 未使用
     * @param timeout 未使用
     * @param blockSize 未使用
     * @return
     */
    public static byte[] downloadBytes(String request, int retryTimes, long timeout, int blockSize)
    {
        byte[] bArray = null;
        int i = 0;
        // Runs up to 4 rounds, each calling tryDownloadBytes with 5 attempts and a 5000 ms base
        // wait. It stops at the first non-null result or when the thread is interrupted, which
        // tryDownloadBytes re-asserts if its sleep is cut short.
        while(i < 4 && !Thread.currentThread().isInterrupted()){
        	// In the worst case one round sleeps 5000 + 10000 + 15000 + 20000 = 50000 ms, because
        	// each wait is the base times the failure count.
        	bArray = tryDownloadBytes(request, 5, 5*1000);
        	if(bArray != null){
        		break;
        	}
        	i++;
        }
        // Null when every round failed.
        return bArray;
    }

    /**
     * 同步方式下载二进制数组 请求无响应时重试，单次请求超时30秒 成功标准：读到的数据不少于http返回header的content-length值
     *
     * @param request 请求地址
     * @param retryTimes 重试次数，可选范围(0,10]，否则为1
     * @param timeout 重试间隔基数(200<=interval<=60000，否则为2000)，按失败次数递增
     * @return
     */
    private static byte[] tryDownloadBytes(String request, int retryTimes, long timeout)
    {
        int failedTimes = 0; // 已经失败的次数
        // A retry count outside 1..10 falls back to 1; for example 5 is kept, while 0 or 11
        // becomes 1.
        if (retryTimes <= 0 || retryTimes > 10)
        {
            retryTimes = 1;  
        }

        if (timeout < 200 || timeout > 60 * 1000)
        {
            timeout = 2 * 1000;
        }

        new StringBuilder(strings[18]).append(request).toString();
        Logger.debug();
        HttpGet httpGet;
        // If the HttpGet constructor throws on a malformed address, the method returns null
        // without sending any request.
        try  
        {  
            httpGet = new HttpGet(request);  
        }
        catch (Exception e)  
        {  
            return null;  
        }  
        httpGet.addHeader(strings[3], strings[14]);
        
        while (true)
        {
            HttpResponse response = null;
            byte[] resultByte = null;
            DefaultHttpClient httpClient = createHttpClient();
            try  
            {  
                requesting = true;
                response = httpClient.execute(httpGet);  
            }
            catch (Exception ex)  
            {   
            	Logger.warnException();  
            }
            requesting = false;

            // 无响应时需要重试，其他情况直接返回
            if (response != null)
            {
                int statusCode = response.getStatusLine().getStatusCode(); // 请求返回码
                // Non-200 responses shut the client down here, while the 200 path shuts it down in
                // its finally block.
                if (HttpStatus.SC_OK != statusCode) // 其他返回码不读响应体：关闭连接
                {
                    httpClient.getConnectionManager().shutdown();
                }

                if (HttpStatus.SC_OK == statusCode) // 请求成功
                {
                    HttpEntity entity = null;
                    try
                    {
                        entity = response.getEntity();
                        if (entity == null)
                        {
                            Logger.debug();
                            return null;
                        }

                        // The expected length comes from the header named by strings[19]; if that
                        // header is missing, expectLength stays 0.
                        Header header = response.getFirstHeader(strings[19]);
                        int expectLength = 0;
                        String token = null;
                        if (header != null)
                        {
                            token = header.getValue();
                        }

                        if (token != null)
                        {
                            // A non-numeric header value throws NumberFormatException, which the
                            // catch below turns into a null result.
                            expectLength = Integer.parseInt(token);
                        }

                        // The whole body is read before the length check, even when the expected
                        // length turns out to be 0.
                        resultByte = EntityUtils.toByteArray(response.getEntity());
                        // A zero or absent expected length counts as failure, so a response
                        // without that header never yields bytes.
                        if (expectLength == 0)
                        {
                            Logger.debug();
                            return null;
                        }

                        // For example, with expectLength 1024, a body of 1024 or more bytes is
                        // returned, while 1000 bytes falls through to null.
                        if(resultByte.length >= expectLength)
                        {
                            return resultByte;
                        }
                        else
                        {
                            Logger.debug();
                        }
                    }
                    catch (Exception ex)
                    {
                        Logger.warnException();
                    }
                    finally
                    {
                        try
                        {
                            if (entity != null)
                            {
                                entity.consumeContent();
                            }
                        }
                        catch (IOException ex)
                        {
                            Logger.warnException();
                        }
                        httpClient.getConnectionManager().shutdown();
                    }
                    // Every 200 outcome other than a complete body ends here with null after the
                    // finally block runs; it is not retried.
                    return null;
                }
                // 其他请求,一般是客户端自身错误导致，不需要重试
                else if (HttpStatus.SC_BAD_REQUEST == statusCode)
                {
                    new StringBuilder(strings[17]).append(request).toString();
                    Logger.debug();
                    return null;
                }
                else if (HttpStatus.SC_NOT_FOUND == statusCode)
                {
                    new StringBuilder(strings[7]).append(request).toString();
                    Logger.debug();
                    return null;
                }
                else{
                    new StringBuilder(strings[5]).append(statusCode).append(strings[0]).append(request).toString();
                    Logger.debug();
                    return null;
                }
            }

            // 本次请求失败，则进行尝试
            failedTimes++;

            // 如果已经失败超过可重试次数，则返回空，并终止请求
            if (failedTimes >= retryTimes)
            {
                httpGet.abort();
                return null;
            }

            // 启用新的尝试前，先停顿一段时间
            try
            {
                // The wait grows with each failure: the nth missing response sleeps n times the
                // base interval.
                Thread.sleep(timeout * failedTimes);
            }
            catch (InterruptedException e)
            {
                // Interruption restores the flag and returns null, which also stops the round loop
                // in downloadBytes.
                Thread.currentThread().interrupt();
                return null;
            }

        }

    }

    /**
     * 异步 下载文件
     *
     * @param downloadUrl
     * @param filePath
     * @param callback
     */
    public static synchronized void downloadFile(String downloadUrl,
                                       String filePath, DownloadCallback callback)
    {
        new StringBuilder(strings[16]).append(downloadUrl).toString();
        Logger.verbose();
    	
        // An empty address or a null path reports failure through the callback with an empty
        // message instead of starting a thread.
        if (!TextUtils.isEmpty(downloadUrl) && filePath != null)
        {
            // The trimmed address is downloaded on a new thread, so the method returns at once.
            // synchronized only serializes this check and the thread start, not the downloads
            // themselves.
            new Thread(new FileDownloadTask(downloadUrl.trim(), filePath, callback)).start();
        }
        else
        {
        	callback.onResult(false, "");
        }
    }
    
    /**
     * 获取定制的Httpclient对象！
     *
     * @return HttpClient对象
     */
    public static DefaultHttpClient createHttpClient()
    {
    
        // Each call builds new params, so the returned clients share no state. Both the connect
        // timeout and the socket read timeout are 30 seconds.
        BasicHttpParams params = new BasicHttpParams();
        
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1); // 使用HTTP/1.1协议
        HttpProtocolParams.setContentCharset(params, strings[13]); // 设置请求参数的编码
        HttpProtocolParams.setUserAgent(params, strings[20]); // 设置user-agent
        HttpConnectionParams.setTcpNoDelay(params, true); // 不启用Nagle算法，进行TCP的快速转发
        HttpConnectionParams.setConnectionTimeout(params, 30 * 1000); // 设置连接超时时间
        HttpConnectionParams.setSoTimeout(params, 30 * 1000); // 设置读取超时时间
        return new DefaultHttpClient(params);
    }
    
    /**
     * Returns true for null or empty text, or for any of four table markers: strings[11],
     * strings[4] and strings[1], which syncGet returns on failures, plus strings[39].
     */
    public static boolean isEmptyResult(String result){
    	if(!TextUtils.isEmpty(result) && !result.equals(strings[11]) && 
    			!result.equals(strings[4]) && !result.equals(strings[1])
    			&&!result.equals(strings[39])){
    		return false;
    	}else{
    		return true;
    	}
    }

    /**
     *  同步http 方式以gzip压缩上传JSON数据 不重试，单次请求超时30秒
     *  返回码 200 -- 正确
     *               401 -- 服务端返回401
     *               404 -- 服务端返回404
     *               429 -- 服务端返回429
     *               500 -- 服务端返回5xx
     *               -1 -- 上传地址无效或请求出错
     *               -2 -- json 数据为空
     *               -3 -- 校验头生成出错
     *               -4 -- 数据格式 转换出错
     *               -5 -- 其他返回码
     * @param context 上下文
     * @param jsonData 上传的json数据
     * @param showLog 未使用
     * @return
     */
    public static int upload(Context context, JSONObject jsonData, boolean showLog)
    {

        // The upload address is resolved with argument 2. An address that URLUtil does not accept
        // as an http URL returns -1 before any client is built.
        String uploadString = ReportUploader.resolveUrl(2);
        if(!URLUtil.isHttpUrl(uploadString)){
            Logger.error();
            return -1;
        }
        HttpPost httpPost = new HttpPost(uploadString);

        // 初始化HttpClient用的参数
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000); // 设置连接超时时间
        HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000); // 设置读取超时时间
        // This client is built directly rather than through createHttpClient, so only the two 30
        // second timeouts are set on it.
        final DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

        // The proxy check runs only when the permission named by strings[27] is granted; otherwise
        // the client connects directly.
        if (PackageManager.PERMISSION_GRANTED == context.getPackageManager()
                .checkPermission(strings[27], context.getPackageName())) {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(strings[22]);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            // 非WIFI网络下按当前接入点设置代理
            if (null != info && info.getType() != ConnectivityManager.TYPE_WIFI) {
                String currentApn = info.getExtraInfo();
                if (currentApn != null
                        && (currentApn.equals(strings[35]) ||
                        currentApn.equals(strings[31]) || currentApn
                        .equals(strings[32]))) {
                    HttpHost proxy = new HttpHost(strings[29], 80);
                    httpClient.getParams().setParameter(
                            strings[23], proxy);
                }
            }
        }

        String jsonString = "";
        if(jsonData != null){
            jsonString = jsonData.toString();
        }

        // This check also sees the empty text that a null jsonData leaves; a rejected text returns
        // -2 before any headers are added.
        if (StringUtil.isEmptyResult(jsonString))
        {
            Logger.debug();
            return -2;
        }

        // 设置头部文件
        httpPost.addHeader(strings[30], strings[38]);
        httpPost.addHeader(strings[25], strings[28]);
        httpPost.addHeader(strings[34], strings[28]);
        httpPost.addHeader(strings[37], PushUtils.getAppKey(context));

        boolean haveSetKey;
        String k;
        if (jsonString == null)
        {
            k = ReportUploader.buildDefaultKey(context);
        }
        else
        {
            // The key is built from the context, the JSON text and type 2, then Base64-encoded. If
            // either step is judged empty, haveSetKey stays false and the method returns -3 before
            // compression.
            k = ReportUploader.buildKey(context, jsonString, 2);
        }

        if (StringUtil.isEmptyResult(k))
        {
            Logger.debug();
            haveSetKey = false;
        }else{
            //对k进行转换
            String encodedKey = ReportUploader.encodeBase64(k);
            if(StringUtil.isEmptyResult(encodedKey)){
                Logger.debug();
                haveSetKey = false;
            }else{
                httpPost.addHeader(strings[21], strings[26] + encodedKey);
                haveSetKey = true;
            }
        }
        if(haveSetKey == false){
            Logger.debug();
            return -3;
        }
        byte[] zippedDataArray = {};
        try
        {
            // The JSON text is encoded with the strings[13] charset and gzipped entirely in
            // memory.
            zippedDataArray = jsonString.getBytes(strings[13]);
            // 使用byteArrayOutputStream直接将压缩的结果保存在内存中
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream gZipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gZipOutputStream.write(zippedDataArray);
            // Closing the gzip stream before toByteArray writes the trailer; reading the bytes
            // earlier would give an incomplete compressed body.
            gZipOutputStream.close();
            zippedDataArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();

            //设置包的主体内容
            ByteArrayEntity byteArrayEntity = new ByteArrayEntity(zippedDataArray);
            // The entity's content encoding uses strings[28], the same value sent in the two
            // headers above.
            byteArrayEntity.setContentEncoding(strings[28]);
            httpPost.setEntity(byteArrayEntity);
        }
        catch (UnsupportedEncodingException unsupportedEx)
        {
            // Any encoding or stream error returns -4 without sending the request.
            return -4;
        }
        catch (IOException ioEx)
        {
            return -4;
        }


        try
        {
            HttpResponse response = httpClient.execute(httpPost);
            int httpCode = response.getStatusLine().getStatusCode();
            new StringBuilder(strings[33]).append(httpCode).toString();
            Logger.debug();
            //先校验返回码
            switch (httpCode){
                case HttpStatus.SC_OK: // 200      正常
                    return HttpStatus.SC_OK;
                case HttpStatus.SC_NOT_FOUND: // 404
                    return HttpStatus.SC_NOT_FOUND;
                case HttpStatus.SC_UNAUTHORIZED: // 401
                    Logger.info();
                    return HttpStatus.SC_UNAUTHORIZED;
                case HttpStatus.SC_TOO_MANY_REQUESTS:
                    return HttpStatus.SC_TOO_MANY_REQUESTS;
                default: //其他返回码，5xx统一返回500
                    if(httpCode / 100 == 5){
                        return 500;
                    } else {
                        return -5;
                    }
            }
        }
        catch (ClientProtocolException e)
        {
            new StringBuilder(strings[36]).append(e.getMessage()).toString();
            Logger.error();
        }
        catch (IOException e)
        {
            new StringBuilder(strings[24]).append(e.getMessage()).toString();
            Logger.error();
        }
        finally
        {
            // The client is shut down even when the switch returns from inside the try block.
            httpClient.getConnectionManager().shutdown();
        }


        // Reached only when execute throws a protocol or I/O error, so it returns the same -1 as
        // an invalid address.
        return -1;
    }

}
