package cn.wandersnail.http.upload;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import cn.wandersnail.http.TaskInfo;
import okhttp3.ResponseBody;
import retrofit2.Converter;

/**
 * Stand-in for EasyHttp's upload task (the library is not served here): the files sent as
 * multipart parts under their names, the text parts beside them, and the converter of the answer.
 */
public class UploadInfo<T> extends TaskInfo {
    final Map<String, File> fileParts;
    private Map<String, String> paramParts = Collections.emptyMap();
    private Converter<ResponseBody, T> converter;

    public UploadInfo(String url, Map<String, File> fileParts) {
        super(url);
        this.fileParts = fileParts;
    }

    public Map<String, String> getParamParts() {
        return paramParts;
    }

    public void setParamParts(Map<String, String> paramParts) {
        this.paramParts = paramParts;
    }

    public Converter<ResponseBody, T> getConverter() {
        return converter;
    }

    public void setConverter(Converter<ResponseBody, T> converter) {
        this.converter = converter;
    }
}
