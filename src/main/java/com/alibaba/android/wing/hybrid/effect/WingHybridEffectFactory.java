/*
 * Maps each effect type string to a handler constructor and builds handlers from effect models.
 * The static block registers six built-in handler classes through addHandler, which reads each
 * class's static EFFECT_TYPE string and its (WingHybridEffectModel, View, WingContextImpl)
 * constructor. generate looks up the model's type in that map and instantiates the matching
 * handler.
 */
package com.alibaba.android.wing.hybrid.effect;

import android.view.View;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.effect.impl.FixedEffectHandler;
import com.alibaba.android.wing.hybrid.effect.impl.PageScrollEffectHandler;
import com.alibaba.android.wing.hybrid.effect.impl.PagerEffectHandler;
import com.alibaba.android.wing.hybrid.effect.impl.PullToFullPageEffectHandler;
import com.alibaba.android.wing.hybrid.effect.impl.TopParallaxEffectHandler;
import com.alibaba.android.wing.hybrid.effect.impl.TopPinEffectHandler;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridEffectModel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class WingHybridEffectFactory {
    private static final Map<String, Constructor<? extends WingHybridEffectHandler>> handlerConstructorMap = new HashMap<>();

    static {
        addHandler(PagerEffectHandler.class);
        addHandler(PullToFullPageEffectHandler.class);
        addHandler(TopParallaxEffectHandler.class);
        addHandler(TopPinEffectHandler.class);
        addHandler(PageScrollEffectHandler.class);
        addHandler(FixedEffectHandler.class);
    }

    /**
     * EFFECT_TYPE must be declared on the class itself (getDeclaredField ignores inherited fields)
     * and be static and readable from here, and the three-argument constructor must be public. A
     * class that breaks either rule is skipped without notice, and a class whose type is already
     * registered replaces the earlier entry.
     */
    public static void addHandler(Class<? extends WingHybridEffectHandler> clz) {
        try {
            Field field = clz.getDeclaredField("EFFECT_TYPE");
            String effectType = (String) field.get(null);
            Constructor<? extends WingHybridEffectHandler> constructor =
                    clz.getConstructor(WingHybridEffectModel.class, View.class, WingContextImpl.class);
            handlerConstructorMap.put(effectType, constructor);
        } catch (Exception e) {
            // no-op
        }
    }

    /**
     * Returns null both for an unregistered type and when the constructor throws, so callers must
     * handle null.
     */
    public static WingHybridEffectHandler generate(WingHybridEffectModel effectModel, View effectiveArea, WingContextImpl wingContext) {
        if (!handlerConstructorMap.containsKey(effectModel.getType())) {
            return null;
        }

        WingHybridEffectHandler handler = null;
        try {
            handler = handlerConstructorMap.get(effectModel.getType()).newInstance(effectModel, effectiveArea, wingContext);
        } catch (Exception e) {
            // no-op
        }
        return handler;
    }
}
