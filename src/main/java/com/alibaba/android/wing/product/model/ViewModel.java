/*
 * Bean that fastjson fills through its setters while parsing productInfo.json. Each field keeps
 * one entry of a view as given, with dependencies as a string array and vm as raw JSON.
 */
package com.alibaba.android.wing.product.model;

import com.alibaba.fastjson.JSONObject;

/**
 * One view of a page or module from {@code productInfo.json}: its css, js, fixtures,
 * dependencies and template.
 */
public class ViewModel {

    private String css;
    private String js;
    private String fixture;
    private String[] dependencies;
    private JSONObject vm;

    public void setCss(String css) {
        this.css = css;
    }

    public void setJs(String js) {
        this.js = js;
    }

    public void setFixture(String fixture) {
        this.fixture = fixture;
    }

    public void setDependencies(String[] dependencies) {
        this.dependencies = dependencies;
    }

    public void setVm(JSONObject vm) {
        this.vm = vm;
    }
}
