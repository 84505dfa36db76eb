/*
 * Loads server data for one of three screens and fills that screen's views, following AsyncTask's
 * call order. First, onPreExecute runs on the main thread, shows a progress bar and hides the
 * content. Next, doInBackground does the network work and returns either JSON text or a string
 * starting with "ERROR:". Finally, onPostExecute parses that string into the host's shared lists
 * and switches views. taskType picks the screen, and host is cast to main, app or app_xoso to
 * match it, so a host of any other class throws ClassCastException. parseApps fills items for the
 * two list screens, and renderCategories and renderBanners build the main screen's rows and
 * carousel from its categories, banners and bannerItems lists.
 */
package app.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sd.sota.R;
import com.sd.sota.app.app;
import com.sd.sota.app.app_xoso;
import app.ui.ApkListAdapter;
import app.ui.ItemClickDispatcher;
import com.sd.sota.main;
import settings2.DpiActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 异步数据加载任务
 *
 * <p>统一处理网络请求、JSON 解析和 UI 更新，通过 {@code taskType}
 * 区分三种场景：主页分类加载({@link #TYPE_CATEGORY})、
 * 分类列表加载({@link #TYPE_APP_LIST})、搜索列表加载(其他取值)。</p>
 */
public final class DataLoadTask extends AsyncTask<Void, Void, Object> {

    /** 任务类型：主页分类加载 */
    private static final int TYPE_CATEGORY = 0;
    /** 任务类型：分类列表加载 */
    private static final int TYPE_APP_LIST = 1;

    /** 任务类型标识 */
    public final int taskType;
    /** 调用方 Activity */
    public final DpiActivity host;

    /**
     * 构造数据加载任务
     *
     * @param host     宿主 Activity，不可为 {@code null}
     * @param taskType 任务类型，取值 {@link #TYPE_CATEGORY}、{@link #TYPE_APP_LIST}，其他取值为搜索列表加载
     */
    public DataLoadTask(DpiActivity host, int taskType) {
        // The type is fixed for the life of the task and selects the branch in every callback, so
        // one instance serves exactly one screen and one load.
        this.taskType = taskType;
        this.host = host;
    }

    @Override
    public final void onPreExecute() {
        switch (this.taskType) {
            case TYPE_CATEGORY:
                // Hides the error text, retry button, help hint, list and all carousel controls,
                // so only the progress bar shows while loading. refreshButton and helpHintView are
                // the only views checked for null before use.
                main mainAct = (main) host;
                mainAct.errorView.setVisibility(View.GONE);
                if (mainAct.refreshButton != null) {
                    mainAct.refreshButton.setVisibility(View.GONE);
                }
                if (mainAct.helpHintView != null) {
                    mainAct.helpHintView.setVisibility(View.GONE);
                }
                mainAct.progressBar.setVisibility(View.VISIBLE);
                mainAct.listContainer.setVisibility(View.GONE);
                mainAct.viewFlipper.setVisibility(View.GONE);
                mainAct.indicatorView.setVisibility(View.GONE);
                mainAct.prevButton.setVisibility(View.GONE);
                mainAct.nextButton.setVisibility(View.GONE);
                break;
            case TYPE_APP_LIST: {
                // The category list screen and the search screen each hide their list and error
                // text while their progress bar is visible.
                app appAct = (app) host;
                appAct.progressBar.setVisibility(View.VISIBLE);
                appAct.errorView.setVisibility(View.GONE);
                appAct.listView.setVisibility(View.GONE);
                break;
            }
            default: {
                app_xoso searchAct = (app_xoso) host;
                searchAct.progressBar.setVisibility(View.VISIBLE);
                searchAct.listView.setVisibility(View.GONE);
                searchAct.errorView.setVisibility(View.GONE);
                break;
            }
        }
    }

    @Override
    public final Object doInBackground(Void... params) {
        switch (this.taskType) {
            case TYPE_CATEGORY: {
                String cachedResult = main.loadResult;

                // 检查网络连接
                ConnectivityManager cm = (ConnectivityManager) ((main) host).getSystemService(Context.CONNECTIVITY_SERVICE);
                // With no connectivity service, or with no active network that is connected or
                // connecting, no request is made. The error string is returned at once and shown
                // by onPostExecute.
                if (cm == null) {
                    return "ERROR: 网络不可用";
                }

                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                    return "ERROR: 网络不可用";
                }

                try {
                    // fetchConfig(false) supplies the whole configuration object. Its JSON text is
                    // passed to onPostExecute, which parses it again on the main thread. Any
                    // exception is turned into "ERROR: " followed by its message.
                    ApiClient apiClient = ApiClient.getInstance();
                    JSONObject config = apiClient.fetchConfig(false);
                    return config.toString();
                } catch (Exception e) {
                    return "ERROR: " + e.getMessage();
                }
            }
            case TYPE_APP_LIST: {
                // 网络请求在后台线程
                try {
                    // categoryName is read from the host on the background thread. It names the
                    // category whose apps are fetched.
                    String catName = ((app) host).categoryName;

                    // 通过分类名获取应用
                    JSONArray apps = ApiClient.fetchCategoryApps(catName);

                    // 获取base_url
                    JSONObject config = ApiClient.getInstance().fetchConfig(false);
                    // A missing base_url becomes an empty string here. Because the key is then
                    // always present in the result, the fallback in onPostExecute's optString
                    // never applies to this path.
                    String baseUrl = config.optString("base_url", "");

                    // 构建包含baseUrl的数据对象
                    JSONObject result = new JSONObject();
                    // The apps are wrapped again with success=true, so both list branches give
                    // onPostExecute the same shape: success, apps and base_url.
                    result.put("success", true);
                    result.put("apps", apps);
                    result.put("base_url", baseUrl);

                    return result.toString();
                } catch (Exception e) {
                    return "ERROR: " + e.getMessage();
                }
            }
            default: {
                // 从搜索结果页面调用,获取应用列表
                try {
                    JSONObject config = ApiClient.getInstance().fetchConfig(false);
                    // The search screen does not query by name. It takes the full apps array from
                    // the configuration, and getJSONArray throws if that key is missing, which
                    // produces an ERROR string.
                    JSONArray apps = config.getJSONArray("apps");
                    String baseUrl = ApiClient.getInstance().fetchConfig(false).optString("base_url", "");

                    // 构建包含baseUrl的数据对象
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("apps", apps);
                    result.put("base_url", baseUrl);

                    return result.toString();
                } catch (Exception e) {
                    return "ERROR: " + e.getMessage();
                }
            }
        }
    }

    @Override
    public final void onPostExecute(Object obj) {
        switch (this.taskType) {
            case TYPE_CATEGORY: {
                // The cast to String holds, since every doInBackground branch returns a String.
                String jsonString = (String) obj;
                main mainAct = (main) host;
                mainAct.progressBar.setVisibility(View.GONE);

                // 更新缓存
                main.loadResult = jsonString;

                // main.loadResult was just set to this outcome, error strings included.
                // substring(6) removes only "ERROR:", so "ERROR: timeout" is shown as " timeout",
                // with the leading space kept.
                if (jsonString.startsWith("ERROR:")) {
                    // 显示错误
                    main.showError(mainAct, jsonString.substring(6));
                    return;
                }

                try {
                    JSONObject data = new JSONObject(jsonString);
                    // getBoolean throws if success is missing. The catch below then reports it as
                    // a parse error.
                    boolean ok = data.getBoolean("success");

                    if (!ok) {
                        main.showError(mainAct, "数据加载失败");
                        return;
                    }

                    // 检查官方应用更新
                    if (data.has("official_app")) {
                        JSONObject official = data.getJSONObject("official_app");
                        // The version defaults to "1.0.0" when absent. It is kept in latestVersion and
                        // the download link in updateUrl, and both are passed to the dialogs.
                        String ver = official.optString("version", "1.0.0");
                        mainAct.latestVersion = ver;
                        String link = official.optString("download_url", "");
                        mainAct.updateUrl = link;

                        String curVer = mainAct.getAppVersion();
                        // isVersionOlder is checked in both directions. If the current version is
                        // older, the update dialog opens; if the server's is older, the mismatch
                        // dialog opens; equal versions open neither.
                        if (main.isVersionOlder(mainAct, curVer, mainAct.latestVersion)) {
                            // 当前版本低于服务器版本
                            main.showUpdateDialog(mainAct, mainAct.latestVersion, mainAct.updateUrl);
                        } else if (main.isVersionOlder(mainAct, mainAct.latestVersion, curVer)) {
                            // 服务器版本低于当前版本
                            main.showMismatchDialog(mainAct, mainAct.latestVersion);
                        }
                    }

                    // Category rows are stored in categories, which renderCategories reads. The
                    // list is cleared so a reload replaces rows instead of appending. id and name
                    // are required, and one missing field aborts the whole parse.
                    ArrayList<HashMap<String, String>> cList = mainAct.categories;
                    cList.clear();
                    // getJSONArray throws when categories is absent, which gives a parse error. An
                    // empty array instead reaches the separate "no categories" message below.
                    JSONArray catArray = data.getJSONArray("categories");
                    for (int i = 0; i < catArray.length(); i++) {
                        JSONObject item = catArray.getJSONObject(i);
                        HashMap<String, String> cat = new HashMap<>();
                        cat.put("id", item.getString("id"));
                        cat.put("name", item.getString("name"));
                        cList.add(cat);
                    }

                    // 处理轮播广告
                    ArrayList<String> bannerUrls = mainAct.banners;
                    // banners and bannerItems are filled together, so index i in one matches index
                    // i in the other. renderBanners depends on that pairing.
                    bannerUrls.clear();
                    ArrayList<HashMap<String, String>> bannerInfo = mainAct.bannerItems;
                    bannerInfo.clear();

                    JSONArray bannerArray = data.getJSONArray("banners");
                    for (int i = 0; i < bannerArray.length(); i++) {
                        JSONObject ban = bannerArray.getJSONObject(i);
                        HashMap<String, String> bInfo = new HashMap<>();
                        // Each banner requires url. text and link default to empty strings. The
                        // same url is added to both lists.
                        bInfo.put("url", ban.getString("url"));
                        bInfo.put("text", ban.optString("text", ""));
                        bInfo.put("link", ban.optString("link", ""));
                        bannerInfo.add(bInfo);
                        bannerUrls.add(ban.getString("url"));
                    }

                    // 如果广告开启且有广告图片，显示轮播；否则隐藏
                    if (mainAct.prefs.getBoolean("ad_enabled", true) && bannerUrls.size() > 0) {
                        // renderBanners fills the flipper before it is made visible and before
                        // auto-flipping starts.
                        renderBanners();
                        mainAct.viewFlipper.setVisibility(View.VISIBLE);
                        mainAct.indicatorView.setVisibility(View.VISIBLE);
                        mainAct.prevButton.setVisibility(View.VISIBLE);
                        mainAct.nextButton.setVisibility(View.VISIBLE);
                        mainAct.updateIndicator();
                        mainAct.startAutoFlip();
                    } else {
                        mainAct.viewFlipper.setVisibility(View.GONE);
                        mainAct.indicatorView.setVisibility(View.GONE);
                        mainAct.prevButton.setVisibility(View.GONE);
                        mainAct.nextButton.setVisibility(View.GONE);
                    }

                    // The category list is shown only when it has at least one row. An empty array
                    // gives an error message, not an empty container.
                    if (cList.size() > 0) {
                        renderCategories();
                        mainAct.listContainer.setVisibility(View.VISIBLE);
                    } else {
                        main.showError(mainAct, "没有找到任何分类");
                    }

                } catch (Exception e) {
                    // Rows added to categories, banners or bannerItems before the failing field
                    // stay in those shared lists.
                    main.showError(mainAct, "数据解析错误: " + e.getMessage());
                }
                return;
            }
            case TYPE_APP_LIST: {
                String jStr = (String) obj;
                app appAct = (app) host;
                appAct.progressBar.setVisibility(View.GONE);

                // Unlike the main screen, this screen shows the full text, with its "ERROR:"
                // prefix included.
                if (jStr.startsWith("ERROR:")) {
                    appAct.errorView.setText(jStr);
                    appAct.errorView.setVisibility(View.VISIBLE);
                } else {
                    try {
                        JSONObject json = new JSONObject(jStr);
                        boolean ok = json.getBoolean("success");

                        // The fallback base URL in optString is used only when base_url is absent
                        // from the parsed result.
                        if (ok) {
                            // 保存base_url
                            appAct.baseUrl = json.optString("base_url", "http://203.0.113.10/shop/");

                            // parseApps must run after baseUrl is set, because it prefixes relative
                            // icon and screenshot paths with baseUrl.
                            parseApps(json);

                            // The adapter and the click dispatcher are attached only when
                            // parseApps produced items. Otherwise an empty category shows a
                            // message instead of an empty list.
                            if (appAct.items.size() > 0) {
                                ApkListAdapter adp = new ApkListAdapter(appAct, 0);
                                appAct.listView.setAdapter(adp);
                                appAct.listView.setVisibility(View.VISIBLE);
                                appAct.listView.setOnItemClickListener(new ItemClickDispatcher(this, 0));
                            } else {
                                appAct.errorView.setText("这个分类下还没有应用");
                                appAct.errorView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            appAct.errorView.setText("数据加载失败");
                            appAct.errorView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        appAct.errorView.setText("数据解析错误");
                        appAct.errorView.setVisibility(View.VISIBLE);
                    }
                }
                return;
            }
            default: {
                // 处理搜索列表结果
                String jStr = (String) obj;
                app_xoso searchAct = (app_xoso) this.host;
                searchAct.progressBar.setVisibility(View.GONE);

                // As on the list screen, the full error text is shown with its prefix.
                if (jStr.startsWith("ERROR:")) {
                    searchAct.errorView.setText(jStr);
                    searchAct.errorView.setVisibility(View.VISIBLE);
                } else {
                    try {
                        JSONObject json = new JSONObject(jStr);
                        boolean ok = json.getBoolean("success");

                        if (ok) {
                            // 保存base_url
                            searchAct.baseUrl = json.optString("base_url", "");
                            parseApps(json);

                            // This branch never attaches an adapter. With items loaded, it only
                            // reuses errorView as a hint asking for a keyword.
                            if (searchAct.items.size() > 0) {
                                // 有应用，准备搜索状态
                                searchAct.errorView.setText("请输入关键词搜索");
                                searchAct.errorView.setVisibility(View.VISIBLE);
                            } else {
                                searchAct.errorView.setText("没有找到任何应用");
                                searchAct.errorView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            searchAct.errorView.setText("数据加载失败");
                            searchAct.errorView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        searchAct.errorView.setText("数据解析错误");
                        searchAct.errorView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * 解析 JSON 数据
     *
     * @param res 服务器返回的 JSON 对象
     * @throws JSONException 当 JSON 结构不符合预期时抛出
     */
    public void parseApps(JSONObject res) throws JSONException {
        // Must not be called for TYPE_CATEGORY: that type falls into the default branch and casts
        // host to app_xoso. Each branch fills the host's items list with one map per app and reads
        // that host's baseUrl.
        switch (taskType) {
            case TYPE_APP_LIST: {
                app appAct = (app) host;
                // items is cleared first so a reload replaces the list. A missing id or name
                // throws JSONException into onPostExecute's catch, and the maps added so far stay
                // in items.
                appAct.items.clear();
                JSONArray apps = res.getJSONArray("apps");
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject app = apps.getJSONObject(i);
                    HashMap<String, String> item = new HashMap<>();

                    item.put("id", app.getString("id"));
                    item.put("text", app.getString("name"));
                    item.put("category", app.optString("category", ""));

                    // The remaining fields are optional. author, version and size default to the
                    // placeholder 未知, and the others default to empty strings.
                    item.put("apkid", app.optString("package", ""));
                    item.put("zuozei", app.optString("author", "未知"));
                    item.put("apkbuild", app.optString("version", "未知"));
                    item.put("daxou", app.optString("size", "未知"));
                    item.put("jexo_text", app.optString("description", ""));
                    item.put("intro", app.optString("intro", ""));
                    item.put("extra", app.optString("extra", ""));

                    // 添加api字段（最低系统版本）
                    item.put("api", app.optString("min_android", ""));

                    // 解析supported_devices数组为build字段
                    JSONArray devices = app.optJSONArray("supported_devices");
                    // Device names are joined with the 、 separator, so ["A","B","C"] gives
                    // "A、B、C". When the array is missing or empty, no build key is stored.
                    if (devices != null && devices.length() > 0) {
                        StringBuilder buildText = new StringBuilder();
                        for (int j = 0; j < devices.length(); j++) {
                            if (j > 0) buildText.append("、");
                            buildText.append(devices.getString(j));
                        }
                        item.put("build", buildText.toString());
                    }

                    // 处理图标URL：如果是相对路径，添加base_url前缀
                    String iconUrl = app.optString("icon_url", "");
                    // Any value starting with "http", https included, is kept unchanged. Other
                    // values get baseUrl prepended with no separator added, e.g. "shop/" +
                    // "icons/a.png" gives "shop/icons/a.png".
                    if (!iconUrl.isEmpty() && !iconUrl.startsWith("http")) {
                        iconUrl = appAct.baseUrl + iconUrl;
                    }
                    item.put("ic", iconUrl);
                    // The download link is stored under the key https exactly as received, with no
                    // base URL prefix.
                    item.put("https", app.optString("download_url", ""));
                    item.put("created_at", app.optString("created_at", ""));

                    // 处理截图
                    JSONArray screenshots = app.optJSONArray("screenshots");
                    if (screenshots != null && screenshots.length() > 0) {
                        // Screenshots are stored one per key, numbered from 1: the first goes to
                        // png1 and the third to png3. Any value not starting with "http" gets
                        // baseUrl prepended.
                        for (int k = 0; k < screenshots.length(); k++) {
                            String screenshot = screenshots.getString(k);
                            // 处理截图URL（相对路径需要添加前缀）
                            if (!screenshot.startsWith("http")) {
                                screenshot = appAct.baseUrl + screenshot;
                            }
                            item.put("png" + (k + 1), screenshot);
                        }
                    }

                    appAct.items.add(item);
                }
                return;
            }
            default:
                // 搜索页使用相同的应用列表解析逻辑
                app_xoso searchAct = (app_xoso) host;
                // This branch repeats the list-screen parsing, but reads and writes app_xoso's
                // items and baseUrl.
                searchAct.items.clear();

                JSONArray searchApps = res.getJSONArray("apps");

                for (int i = 0; i < searchApps.length(); i++) {
                    JSONObject app = searchApps.getJSONObject(i);
                    HashMap<String, String> item = new HashMap<>();

                    item.put("id", app.getString("id"));
                    item.put("text", app.getString("name"));
                    item.put("category", app.optString("category", ""));

                    item.put("apkid", app.optString("package", ""));
                    item.put("zuozei", app.optString("author", "未知"));
                    item.put("apkbuild", app.optString("version", "未知"));
                    item.put("daxou", app.optString("size", "未知"));
                    item.put("jexo_text", app.optString("description", ""));
                    item.put("intro", app.optString("intro", ""));
                    item.put("extra", app.optString("extra", ""));

                    // 添加api字段（最低系统版本）
                    item.put("api", app.optString("min_android", ""));

                    // 解析supported_devices数组为build字段
                    JSONArray devices = app.optJSONArray("supported_devices");
                    if (devices != null && devices.length() > 0) {
                        StringBuilder buildText = new StringBuilder();
                        for (int j = 0; j < devices.length(); j++) {
                            if (j > 0) buildText.append("、");
                            buildText.append(devices.getString(j));
                        }
                        item.put("build", buildText.toString());
                    }

                    // 处理图标URL：如果是相对路径，添加base_url前缀
                    String iconUrl = app.optString("icon_url", "");
                    // Same rule as the list branch: values starting with "http" stay as they are,
                    // and others get searchAct.baseUrl prepended with no separator.
                    if (!iconUrl.isEmpty() && !iconUrl.startsWith("http")) {
                        iconUrl = searchAct.baseUrl + iconUrl;
                    }
                    item.put("ic", iconUrl);
                    item.put("https", app.optString("download_url", ""));
                    item.put("created_at", app.optString("created_at", ""));

                    // 处理截图
                    JSONArray screenshots = app.optJSONArray("screenshots");
                    if (screenshots != null && screenshots.length() > 0) {
                        for (int k = 0; k < screenshots.length(); k++) {
                            String screenshot = screenshots.getString(k);
                            // 处理截图URL（相对路径需要添加前缀）
                            if (!screenshot.startsWith("http")) {
                                screenshot = searchAct.baseUrl + screenshot;
                            }
                            item.put("png" + (k + 1), screenshot);
                        }
                    }

                    searchAct.items.add(item);
                }
        }
    }

    /**
     * 渲染分类列表到 UI
     */
    public void renderCategories() {
        main mainAct = (main) host;
        // Existing rows are removed first, so each call rebuilds the whole list from categories.
        mainAct.listContainer.removeAllViews();

        for (int i = 0; i < mainAct.categories.size(); i++) {
            // Inflating with the container as parent but not attaching lets the row use the
            // container's layout params. addView below attaches it.
            View itemView = mainAct.getLayoutInflater().inflate(R.layout.main_app, mainAct.listContainer, false);

            LinearLayout card = itemView.findViewById(R.id.cardItem);
            TextView name = itemView.findViewById(R.id.tvName);
            ImageView icon = itemView.findViewById(R.id.ivIcon);

            HashMap<String, String> catData = mainAct.categories.get(i);
            name.setText(catData.get("name"));
            icon.setImageResource(R.drawable.ic_launcher);

            // Mode 0 marks a category click. The listener gets this task and the row's map, which
            // holds id and name.
            CategoryClickListener cListener = new CategoryClickListener(this, catData, 0);
            mainAct.bindClickListener(cListener, card);

            mainAct.listContainer.addView(itemView);
        }
    }

    /**
     * 渲染轮播图到 UI
     */
    public void renderBanners() {
        main mainAct = (main) host;
        // The flipper's children are removed first, so each call rebuilds the carousel to match
        // banners.
        mainAct.viewFlipper.removeAllViews();

        for (int i = 0; i < mainAct.banners.size(); i++) {
            // 获取广告信息
            HashMap<String, String> bInfo = mainAct.bannerItems.get(i);

            ImageView bannerImage = new ImageView(mainAct);
            bannerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            bannerImage.setLayoutParams(params);

            // 为广告图片设置点击监听器
            CategoryClickListener cListener = new CategoryClickListener(this, bInfo, 1);
            // Mode 1 marks a banner click. The listener gets the banner's map of url, text and
            // link.
            mainAct.bindClickListener(cListener, bannerImage);

            // Each banner starts its own download in mode 0, so a failed image leaves an empty
            // view and prints no stack trace. The view is added to the flipper at once, and its
            // bitmap arrives later.
            BitmapLoadTask bTask = new BitmapLoadTask(0);
            bTask.target = bannerImage;
            bTask.execute(mainAct.banners.get(i));
            mainAct.viewFlipper.addView(bannerImage);
        }
    }
}
