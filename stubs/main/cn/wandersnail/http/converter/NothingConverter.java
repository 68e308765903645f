package cn.wandersnail.http.converter;

import okhttp3.ResponseBody;
import retrofit2.Converter;

/**
 * Stand-in for EasyHttp's converter that reads nothing (the library is not served here): for
 * requests whose answer nobody reads.
 */
public class NothingConverter implements Converter<ResponseBody, Object> {
    @Override
    public Object convert(ResponseBody value) {
        value.close();
        return null;
    }
}
