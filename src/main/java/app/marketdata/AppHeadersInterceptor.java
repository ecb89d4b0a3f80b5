/*
 * OkHttp interceptor that copies each outgoing request, sets app-identifying headers on the copy
 * and passes it down the chain. The values come from MarketUtils, Utils and the LoginManager
 * instance for the stored context, and they are read again on every request.
 */
package app.marketdata;

import app.market.MarketUtils;

import android.content.Context;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.market.WebClient.LoginManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AppHeadersInterceptor implements Interceptor {
    private final Context context;

    public AppHeadersInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        Request.Builder builder = original.newBuilder();
        builder.header("User-Agent", MarketUtils.getAppAgent(context));
        builder.header("Referer", MarketUtils.getMarketUrl());
        builder.header("X-WNA", MarketUtils.getPushStatus());
        builder.header("X-App", MarketUtils.getAppTag());
        builder.header("X-OS", MarketUtils.getOsVersion());
        builder.header("X-Checksum", MarketUtils.getGuid());
        builder.header("X-ID", Utils.TMSOFTGUID());
        LoginManager lm = LoginManager.getInstance(context);
        String uid = lm.getUserId();
        // The user and Authorization headers are added only when the login manager holds a
        // non-empty value, so requests without a login carry neither.
        if (uid != null && uid.length() > 0)
            builder.header("X-User", uid);
        String token = lm.getToken();
        if (token != null && token.length() > 0)
            builder.header("Authorization", "Bearer " + token);
        // Re-applies the original method and body so the rebuilt request sends the same payload.
        builder.method(original.method(), original.body());
        return chain.proceed(builder.build());
    }
}
