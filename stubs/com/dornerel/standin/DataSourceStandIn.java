// Stand-in for the data backend behind pages' data services: answers from <filesDir>/datasource.json.
package com.dornerel.standin;

import com.alibaba.android.wing.core.WingContainer;
import com.alibaba.android.wing.data.DSConfig;
import com.alibaba.android.wing.data.source.DataSource;
import com.alibaba.android.wing.product.model.Product;
import com.alibaba.android.wing.product.model.ViewResource;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Answers each request from the JSON object in {@code <application filesDir>/datasource.json}, read at each
 * call, under the key {@code <productName>.<ds>}: an object or array as its JSON text, a string as it is.
 */
public class DataSourceStandIn implements DataSource {

    @Override
    public void init() {
    }

    /** One DSConfig per {@code ds.<view>} entry, keyed {@code <product>.<pages|modules>.<name>.<view>}. */
    @Override
    public void init(Product product) {
        for (Map.Entry<String, ViewResource> resource : product.resource.entrySet()) {
            JSONObject ds = resource.getValue().getDs();
            if (ds != null) {
                for (String view : ds.keySet()) {
                    product.dsConfigCache.put(product.name + "." + resource.getKey() + "." + view,
                            new DSConfig(ds.getJSONObject(view)));
                }
            }
        }
    }

    @Override
    public String call(JSONObject request) {
        String key = request.getString("productName") + "." + request.getString("ds");
        JSONObject answers;
        try {
            File file = new File(WingContainer.applicationContext.getFilesDir(), "datasource.json");
            answers = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return "ERR:" + e;
        }
        if (answers == null || !answers.containsKey(key)) {
            return "ERR:unknown ds " + key;
        }
        Object answer = answers.get(key);
        return answer instanceof String ? (String) answer : JSON.toJSONString(answer);
    }
}
