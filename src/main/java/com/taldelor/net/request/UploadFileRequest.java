/*
 * Uploads one byte array as a multipart file part and keeps the url from a JSON reply whose status
 * is 200, exposing it through getUploadedUrl. No result code is set on any path. A read failure,
 * an empty body, a non-200 status or a network error all leave the stored url as it was, which is
 * null before any success. onResponse always returns true and closes the stream.
 */
package com.taldelor.net.request;

import com.taldelor.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.json.JSONObject;

public final class UploadFileRequest extends TaldelorBaseRequest {

    private String uploadedUrl;

    public UploadFileRequest() {
        super("UploadFile");
    }

    /**
     * This is the only place in the class where the entity is set, so it must be called before the
     * request is sent; the part and its file name are both "file".
     */
    public final void uploadFile(byte[] data) {
        MultipartEntity multipartEntity = new MultipartEntity();
        multipartEntity.addPart("file",
                new ByteArrayBody(data, "file"));
        setEntity(multipartEntity);
    }

    @Override
    public final boolean onResponse(final InputStream input, long length) {
        try {
            InputStreamReader is = null;
            BufferedReader reader = null;
            try {
                is = new InputStreamReader(input, "utf-8");
                reader = new BufferedReader(is);
                char[] buff = new char[1024];
                int len = -1;
                StringBuffer content = new StringBuffer();
                while ((len = reader.read(buff)) != -1) {
                    content = content.append(buff, 0, len);
                }
                if (!StringUtil.isEmpty(content.toString())) {
                    JSONObject json = new JSONObject(content.toString());
                    int status = json.getInt("status");
                    content.setLength(0);
                    if (status == 200) {
                        // getString throws when url is missing, so a 200 reply without it is
                        // caught below and uploadedUrl stays unchanged.
                        String url = json.getString("url");
                        setUploadedUrl(url);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onError(int status) {
    }


    @Override
    public final boolean shouldEncrypt() {
        return false;
    }

    private void setUploadedUrl(String url) {
        this.uploadedUrl = url;
    }

    public final String getUploadedUrl() {
        return uploadedUrl;
    }

}
