/*
 * Builds the ordered list of download candidates for a product package, each as {fileName, url}: a
 * patch from the current version first, then the full package from the CDN, then the full package
 * from OSS. Each URL is a template from Setting.WING_JSON_CONFIG followed by the environment
 * folder, product name and file name. TEST mode switches the folder to test/ and drops the CDN.
 */
package com.alibaba.android.wing.product.util;

import android.text.TextUtils;

import com.alibaba.android.wing.util.EnvMode;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;

import java.util.ArrayList;
import java.util.List;

public class ProductDownloadURLHelper implements ProductDownloadURLHelperAPI {
    public static final String RELEASE_ENV = "release/";
    public static final String TEST_ENV = "test/";
    /**
     * These are keys into Setting.WING_JSON_CONFIG. The template is joined to env with no
     * separator, so any slash between them must come from the configured value.
     */
    public static final String CDN_URL_TEMPLATE = "cdn_url_template";
    public static final String OSS_URL_TEMPLATE = "oss_url_template";

    @Override
    public List<String[]> generateDownloadUrl(String productName, String currentVersion, String targetVersion, boolean needCDN) {
        // Defaults the type to "base".
        return generateDownloadUrl(productName, "base", currentVersion, targetVersion, needCDN);
    }

    @Override
    public List<String[]> generateDownloadUrl(String productName, String type, String currentVersion, String targetVersion, boolean needCDN) {
        String env = RELEASE_ENV;
        if (WingConstants.envMode == EnvMode.TEST) {
            env = TEST_ENV;
            // Clearing needCDN here also moves the patch entry to the OSS template.
            needCDN = false;
        }

        List<String[]> resultURLs = new ArrayList<String[]>();
        if (TextUtils.isEmpty(productName) || TextUtils.isEmpty(targetVersion)) {
            // A missing name or target version returns null rather than an empty list.
            resultURLs = null;
        } else {
            // 首选增量更新包
            if (!TextUtils.isEmpty(currentVersion)) {
                // Example: home, base, 1.0 to 1.1 gives home-base-1.0_1.1.wz.gz, and the full file
                // below is home-base-1.1.wz.gz.
                String diffFileName = productName + '-' + type + '-' + currentVersion + '_' + targetVersion + ".wz.gz";
                // The patch URL uses the CDN template when needCDN is still true, and the OSS
                // template otherwise.
                resultURLs.add(new String[]{diffFileName, Setting.WING_JSON_CONFIG.getString(needCDN ? CDN_URL_TEMPLATE : OSS_URL_TEMPLATE) + env + productName + '/' + diffFileName});
            }
            String fileName = productName + '-' + type + '-' + targetVersion + ".wz.gz";

            // 其次是CDN地址
            if (needCDN) {
                resultURLs.add(new String[]{fileName, Setting.WING_JSON_CONFIG.getString(CDN_URL_TEMPLATE) + env + productName + '/' + fileName});
            }

            // 最后是OSS
            resultURLs.add(new String[]{fileName, Setting.WING_JSON_CONFIG.getString(OSS_URL_TEMPLATE) + env + productName + '/' + fileName});
        }
        return resultURLs;
    }
}
