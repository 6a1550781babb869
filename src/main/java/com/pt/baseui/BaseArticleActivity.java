/*
 * Base for article screens that share the current item to WeChat as a webpage. Message 10014 on
 * the handler delivers the short URL; the handler stores it after the item title, starts
 * loadThumbnail on a background thread, and saves the URL into the readitem row if one exists.
 * loadThumbnail resolves a relative imageUrl against UrlConfig.baseUrl. It takes the bitmap from
 * local storage, the network or the bundled share_thumb, shrinks large ones and posts 1001.
 * Message 1001 builds and sends the share request. Message 10002 shows a failure toast.
 */
package com.pt.baseui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.pt.dao.TableUpdater;
import com.pt.loadimage.ToastUtil;
import com.pt.net.DatabaseHelper;
import com.pt.net.UrlConfig;
import com.pt.entity.Listitem;
import com.pt.res.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Log;
import com.utils.AppStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseArticleActivity extends BaseActivity {
    /**
     * Must be set before messages 10014 or 1001 arrive, because both read its fields.
     */
    public Listitem item;
    public IWXAPI api;
    /**
     * Only the value 1 selects scene 1; any other value sends scene 0.
     */
    public int shareScene = 0;//分享的类型
    public String shortUrl = "";//裹挟的url
    public String imageUrl = "";
    /**
     * Static, so every instance shares it; each article activity's onCreate empties it.
     */
    public static Map<String, ArrayList<Listitem>> itemCache = new HashMap<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        String appId = this.getResources().getString(R.string.weixin_app_id);
        // The handler sends every share request through this api, registered with the app id from
        // resources.
        api = WXAPIFactory.createWXAPI(this, appId, false);
        api.registerApp(appId);
        BaseArticleActivity.itemCache.clear();
    }
    @Override
    public void things(View view) {

    }

    /**
     * 提取字符串中的第一个 http 或 https 链接；没有链接时原样返回
     */
    public static String extractUrl(String str) {
        Pattern p = Pattern.compile("https?://[/0-9a-zA-Z.]+");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return m.group(0);
        } else {
            // With no "http" at all, indexOf gives -1 and max makes it 0, so the whole string
            // comes back. Otherwise the text from the first "http" to the end is returned.
            return str.substring(Math.max(0, str.indexOf("http")), str.length());
        }

    }

    public Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            // loadThumbnail posts this message with a Bitmap in obj, or with null.
            if (msg.what == 1001) {

                /** * 用于分享网页 */
                WXWebpageObject webpage = new WXWebpageObject();
                // shortUrl holds the title followed by the link, so the link is pulled out and
                // trimmed here.
                webpage.webpageUrl = BaseArticleActivity.extractUrl(shortUrl).trim();
                WXMediaMessage mediaMessage = new WXMediaMessage(webpage);
                mediaMessage.title = item.title;
                mediaMessage.description = item.des;
                // When obj is null the request goes out with no thumbnail.
                if (msg.obj != null) {
                    Bitmap thumb = (Bitmap) msg.obj;
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        thumb.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                        mediaMessage.thumbData = baos.toByteArray();
                        baos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("MicroMsg.SDK.WXMediaMessage", "put thumb failed");
                    }
                }
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The millisecond timestamp gives each request its own transaction string.
                req.transaction = "webpage" + System.currentTimeMillis();
                req.message = mediaMessage;
                req.scene = (shareScene == 1 ? 1 : 0);
                api.sendReq(req);
            } else if (msg.what == 10014) {
                // A null obj becomes the text "null".
                shortUrl = String.valueOf(msg.obj);
                shortUrl = "  " + item.title + " " + shortUrl;
                // The thumbnail thread ends by posting 1001, so the share request is sent only
                // after the thumbnail work completes.
                loadThumbnail();
                // Single quotes are doubled to escape them in the SQL literal. The row is updated
                // only when it already exists; no row is inserted.
                if (DatabaseHelper.getInstance().count("readitem", "n_mark='" + String.valueOf(item.n_mark).replace("'", "''") + "'") > 0)
                    TableUpdater.update("readitem", item.n_mark, "shorturl", shortUrl);
            } else if (msg.what == 10002) {
                ToastUtil.show("资源获取失败！");
            }
        }
    };

    public final void loadThumbnail() {
        new Thread() {

            @Override
            public final void run() {
                String url = "";
                // 仅处理相对路径的图片地址
                if (imageUrl != null && !"".equals(imageUrl) && !"null".equals(imageUrl)
                        && !imageUrl.startsWith("http")) {
                    // For example "/img/a.jpg" becomes UrlConfig.baseUrl + "/img/a.jpg".
                    url = UrlConfig.baseUrl + imageUrl;
                }
                Bitmap bmp = null;
                if (!"".equals(url)) {
                    // A cached file under "image/" is preferred; the network is used only when it
                    // is absent.
                    String fileName = AppStorage.toFileName(url);
                    if (AppStorage.exists("image/" + fileName)) try {
                        bmp = BitmapFactory.decodeFile(AppStorage.rootPath + "image/" + fileName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    else
                        try {
                            // The stream is decoded into a Drawable, and the cast below takes its
                            // bitmap.
                            InputStream in = new URL(url).openStream();
                            Drawable drawable = Drawable.createFromStream(in, "image.png");
                            in.close();
                            if (drawable != null) {
                                bmp = ((BitmapDrawable) drawable).getBitmap();
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    // If neither source produced a bitmap, compress throws on null and the catch
                    // absorbs it. Null is then posted, so the share has no thumbnail.
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Full quality is used here only to measure the encoded size.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        // Integer division floors to whole kilobytes. For 100 KB, ratio = 3.125, each
                        // side is divided by about 1.77, and the pixel count drops by 3.125.
                        double value = baos.toByteArray().length / 1024;
                        // Images of 32 KB or less are kept as they are.
                        if (value > 32) {
                            double ratio = value / Double.parseDouble("32");
                            bmp = BaseArticleActivity.scaleBitmap(bmp, (double) bmp.getWidth() / Math.sqrt(ratio),
                                    (double) bmp.getHeight() / Math.sqrt(ratio));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else
                    bmp = BitmapFactory.decodeResource(BaseArticleActivity.this.getResources(), R.drawable.share_thumb);
                Message msg = new Message();
                msg.what = 1001;
                msg.obj = bmp;
                // The handler was created on the thread that constructed the activity, so
                // handleMessage runs there and not on this worker thread.
                handler.sendMessage(msg);
            }

        }.start();

    }

    /**
     * Scales by newWidth/width and newHeight/height with filtering. For example, 400x300 with
     * newWidth 200 and newHeight 150 gives factors 0.5 and 0.5 and a 200x150 result.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, double newWidth, double newHeight) {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / width, (float) newHeight / height);
        return Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
    }

}
