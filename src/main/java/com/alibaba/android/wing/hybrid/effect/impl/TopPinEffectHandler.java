/*
 * Keeps a floating layer pinned to the top of a scroll view while a marked component scrolls past,
 * optionally stepping through sorted section ranges inside that component. The first render and
 * every scroll change run handlerTopPin, which picks a TopPinState and a translation for each
 * indexed component from scrollY and the component's bounds. Section positions come from a
 * background "initOrderPos" bus event, or from a "posDatas" parameter read when the layer is first
 * created. processPosDataStructure turns them into a density-scaled PosDataGroup per component.
 * The layer view is told through trigger whenever the state or the current section id changes.
 */
package com.alibaba.android.wing.hybrid.effect.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.effect.WingHybridEffectHandler;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridBackgroundThreadMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridEventMessage;
import com.alibaba.android.wing.hybrid.layout.component.WingHybridComponentInterface;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridEffectModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayerModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.uibridge.ui.WingHybridViewControl;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TopPinEffectHandler extends WingHybridEffectHandler {

    public static final String EFFECT_TYPE = "top-pin";
    private static final String TAG = "TopPinEffectHandler";
    /**
     * Position key that marks where pinning ends: its top becomes endPos, and it is dropped from
     * the range list together with every position sorted after it.
     */
    private static final String TOP_PIN_END_POS_FLAG = "_wingTopPinEndPos";
    /**
     * Event names passed to trigger on the layer view; the argument is a one-element JSON array
     * string holding the state name or the section id.
     */
    private static final String WING_TOP_PIN_STATE_CHANGE = "_wingTopPinStateChange";
    private static final String ON_CHANGE_FLY_ORDER_HEADER = "onChangeFlyOrderHeader";

    /**
     * Layer id per child index of the scroll content, read once from the child's "top-pin"
     * parameter; nothing removes entries, so an index keeps its first layer id.
     */
    private SparseArray<String> viewMap = new SparseArray<String>();
    /**
     * Keyed by event source id or effect view component id; processPosDataStructure writes it from
     * the background event thread while passes read it, hence the concurrent map.
     */
    private Map<Integer, PosDataGroup> viewsPosDataGroupMap = new ConcurrentHashMap<Integer, PosDataGroup>();
    /**
     * Set while a pass runs so a nested or concurrent call to handlerTopPin returns at once
     * instead of moving the same views twice.
     */
    private volatile boolean isDoingTopPin = false;

    public TopPinEffectHandler(WingHybridEffectModel effectModel,
                               View effectiveArea, WingContextImpl wingContext) {
        super(effectModel, effectiveArea, wingContext);
        // Registration is what routes bus messages to onEventBackgroundThread.
        wingContext.register(this);
    }

    public void onEventBackgroundThread(HybridBackgroundThreadMessage message) {
        if (message instanceof HybridEventMessage) {
            HybridEventMessage eventMessage = (HybridEventMessage) message;
            // Only "initOrderPos" is handled; other event names are ignored.
            if ("initOrderPos".equals(eventMessage.getName())) {
                String data = eventMessage.getData();
                if (WingConstants.isDebug) {
                    WingLOG.d(TAG, "On 'initOrderPos' get data: " + data);
                }

                // The group is stored under the sender's id, and passes look groups up by the
                // effect view's component id, so the data applies only when those ids match.
                int sourceId = eventMessage.getSourceId();
                // data arrives wrapped in brackets; strip them before parsing the object
                JSONObject posDataStructureMap = JSON.parseObject(data.substring(1, data.length() - 1));
                // Null data, or data shorter than two characters, throws here and nothing in this
                // method catches it.
                processPosDataStructure(sourceId, posDataStructureMap);

                // The pass moves views, so it is posted to the UI thread; with no activity the new
                // data waits for the next scroll or render pass.
                Activity activity = wingContext.getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handlerTopPin();
                    }
                });
            }
        }
    }

    private void processPosDataStructure(int sourceId, JSONObject posDataStructureMap) {
        PosDataGroup posDataGroup = new PosDataGroup();
        posDataGroup.posDatas = new LinkedList<PosData>();

        float screenDensity = Setting.getScreenDensity();

        // Entries without "top" are skipped, an end marker included; tops and lefts are scaled to
        // pixels and truncated, e.g. top 45 at density 1.5 gives 67.
        for (String posId : posDataStructureMap.keySet()) {
            JSONObject posDataObj = posDataStructureMap.getJSONObject(posId);
            PosData posData = new PosData();
            posData.id = posId;
            if (posDataObj.containsKey("top")) {
                posData.top = (int) (posDataObj.getIntValue("top") * screenDensity);
                //判断每个item的左边有没有吸顶
                if (posDataObj.containsKey("left")) {
                    posData.left = (int) (posDataObj.getIntValue("left") * screenDensity);
                }
                posDataGroup.posDatas.add(posData);

                // endPos is taken before sorting, and the marker stays in the list so its sorted
                // position decides which entries fall after it.
                if (TOP_PIN_END_POS_FLAG.equals(posId)) {
                    posDataGroup.endPos = posData.top;
                }
            }
        }

        // Ascending by top; Collections.sort is stable, so equal tops keep the JSON key order.
        Collections.sort(posDataGroup.posDatas, new Comparator<PosData>() {
            @Override
            public int compare(PosData lhs, PosData rhs) {
                return lhs.top - rhs.top;
            }
        });

        // drop the end marker and every position sorted after it
        Iterator<PosData> iterator = posDataGroup.posDatas.iterator();
        PosData posData;
        while (iterator.hasNext()) {
            posData = iterator.next();

            if (posData.id.equals(TOP_PIN_END_POS_FLAG)) {
                iterator.remove();
                // Draining the iterator here also ends the outer loop.
                while (iterator.hasNext()) {
                    iterator.next();
                    iterator.remove();
                }
            }
        }

        // A null list selects the simple whole-component mode in handlerTopPin and leaves startPos
        // null; otherwise startPos is the smallest remaining top.
        if (posDataGroup.posDatas.isEmpty()) {
            posDataGroup.posDatas = null;
        } else {
            posDataGroup.startPos = posDataGroup.posDatas.getFirst().top;
        }

        // The replacement group starts in GONE with no latest id, so the next pass sends the state
        // and header events again. The old group is cleared on the UI thread, where the pin pass
        // runs, so a pass that is still reading it finishes first.
        final PosDataGroup old = viewsPosDataGroupMap.put(sourceId, posDataGroup);
        if (old != null) effectiveArea.post(new Runnable() {
            @Override
            public void run() {
                old.clear();
            }
        });
    }

    @Override
    protected void processInitEffectAfterRender() {
        // Places the layer once after render, before any scroll has happened.
        handlerTopPin();
    }

    @Override
    protected boolean processOnScrollChanged(int l, int t, int oldl, int oldt) {
        // Every scroll change runs a full pass; the returned value is false in all cases.
        handlerTopPin();
        return false;
    }

    @SuppressLint("NewApi")
    private void handlerTopPin() {

        // This early return happens before the try, so it leaves the flag of the running pass
        // untouched; returns inside the try still reach the finally that clears it.
        if (isDoingTopPin) return;
        else isDoingTopPin = true;
        try {

            int index[] = effectModel.getIndex();
            // Indexes are child positions in the scroll view's single content child; an effective
            // area that is not a ScrollView gets no handling.
            if (null == index || index.length == 0) return;

            if (effectiveArea instanceof ScrollView) {
                ScrollView scrollView = (ScrollView) effectiveArea;
                int scrollY = scrollView.getScrollY();

                ViewGroup contentView = (ViewGroup) scrollView.getChildAt(0);
                for (int i : index) {
                    // A child that does not implement the component interface throws on the cast
                    // below, which ends the whole pass through the catch.
                    if (i < 0 || i >= contentView.getChildCount()) continue;
                    WingHybridComponentInterface whciEffectView = (WingHybridComponentInterface) contentView.getChildAt(i);
                    View effectView = (View) whciEffectView;
                    int effectViewId = whciEffectView.getComponentId();

                    //当前所在层的layerId
                    String layerId = viewMap.get(i);
                    // The "top-pin" parameter is consulted only on the first pass for this index;
                    // children without a layerId are skipped on every pass.
                    if (layerId == null) {
                        if (whciEffectView.getHybridViewModel().getParam() == null ||
                                whciEffectView.getHybridViewModel().getParam().get("top-pin") == null) {
                            continue;
                        }
                        JSONObject paramsMap = (JSONObject) whciEffectView.getHybridViewModel().getParam().get("top-pin");
                        layerId = paramsMap.getString("layerId");
                        //没有设置layerId,不再做进一步的吸顶处理了
                        if (layerId == null) continue;
                        viewMap.put(i, layerId);
                    }

                    // These returns end the whole pass, not just this index.
                    if (wingContext == null) return;

                    WingHybridViewControl layoutView = wingContext.getWingHybridLayoutView();
                    if (layoutView == null) return;
                    View topPinView = layoutView.getLayer().get(layerId);

                    // First pass for this layer: render it, register its layer model, then move
                    // its view into the scroll content.
                    if (topPinView == null) {
                        ProductURL productURL = wingContext.curProductURL;
                        // The layer entry is either an inline component model, rendered directly,
                        // or a string merged with the product URL and rendered from that URL.
                        Object layerObj = productURL.getHybridLayout().getLayer().get(layerId);
                        if (layerObj instanceof WingHybridViewComponentModel) {
                            layoutView.renderLayer(
                                    layerId, productURL, (WingHybridViewComponentModel) layerObj);
                        } else {
                            String layerUrl = productURL.mergeURL(layerObj.toString());
                            layoutView.renderLayer(layerId, layerUrl);
                        }
                        // Registered with back-key handling, mask and touch dispatch switched off
                        // and isSingle set.
                        WingHybridLayerModel layerModel = new WingHybridLayerModel();
                        layerModel.setId(layerId);
                        layerModel.onKeyback = false;
                        layerModel.needMask = false;
                        layerModel.isSingle = true;
                        layerModel.onDispatchTouch = false;
                        layoutView.addLayerModel(layerModel);

                        //获取新渲染出来的浮层
                        topPinView = layoutView.getLayer().get(layerId);
                        // A view can have only one parent, so it is detached first; addView would
                        // otherwise throw.
                        if (topPinView.getParent() instanceof ViewGroup) {
                            ((ViewGroup) topPinView.getParent()).removeView(topPinView);
                        }

                        // ALIGN_TOP to the effect view's id puts the layer's origin at the effect
                        // view's top, so every translationY below is measured from that top; the
                        // rule takes effect in a RelativeLayout parent.
                        RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
                        newLayoutParams.addRule(RelativeLayout.ALIGN_TOP, effectView.getId());
                        ((ViewGroup) scrollView.getChildAt(0)).addView(topPinView, newLayoutParams);

                        JSONObject paramsMap = (JSONObject) whciEffectView.getHybridViewModel().getParam().get("top-pin");
                        JSONObject posDatas = paramsMap.getJSONObject("posDatas");
                        // Parameter positions are used only when no group exists yet, so data from
                        // an earlier "initOrderPos" event takes precedence.
                        if (posDatas != null && !viewsPosDataGroupMap.containsKey(effectViewId)) {
                            processPosDataStructure(effectViewId, posDatas);
                        }
                    }

                    PosDataGroup posDataGroup = viewsPosDataGroupMap.get(effectViewId);
                    // Components without positions get an empty group, whose null list selects the
                    // simple mode.
                    if (posDataGroup == null) {
                        posDataGroup = new PosDataGroup();
                        viewsPosDataGroupMap.put(effectViewId, posDataGroup);
                    }

                    // Distance the viewport top has scrolled past the effect view's top; e.g. top
                    // 1000 and scrollY 1500 give 500.
                    int pos = (scrollY - effectView.getTop());
                    int viewHeight = topPinView.getHeight();

                    TopPinState curTopPinState = posDataGroup.latestTopPinState;
                    WingHybridComponentInterface whciTopPinView = (WingHybridComponentInterface) topPinView;

                    // Simple mode, e.g. top 1000, height 2000, layer height 100: scrollY 1500
                    // gives PIN at 500, scrollY 2950 gives BOTTOM at 1900, scrollY 3000 gives
                    // GONE.
                    if (posDataGroup.posDatas == null) {
                        if (effectView.getTop() > scrollY + scrollView.getHeight()) {
                            if (!TopPinState.GONE.equals(posDataGroup.latestTopPinState)) {
                                topPinView.setTranslationY(0);
                                curTopPinState = TopPinState.GONE;
                            }
                        } else if (effectView.getTop() >= scrollY) {
                            if (!TopPinState.TOP.equals(posDataGroup.latestTopPinState)) {
                                topPinView.setTranslationY(0);
                                curTopPinState = TopPinState.TOP;
                            }
                        } else if (effectView.getBottom() - topPinView.getHeight() <= scrollY && effectView.getBottom() > scrollY) {
                            if (!TopPinState.BOTTOM.equals(posDataGroup.latestTopPinState)) {
                                topPinView.setTranslationY(effectView.getHeight() - topPinView.getHeight());
                                curTopPinState = TopPinState.BOTTOM;
                            }
                        } else if (effectView.getBottom() <= scrollY) {
                            if (!TopPinState.GONE.equals(posDataGroup.latestTopPinState)) {
                                topPinView.setTranslationY(effectView.getHeight() - topPinView.getHeight());
                                curTopPinState = TopPinState.GONE;
                            }
                        } else {
                            // PIN sets the translation on every pass to track scrolling; the other
                            // states set it only when entering the state.
                            topPinView.setTranslationY(pos);
                            if (!TopPinState.PIN.equals(posDataGroup.latestTopPinState)) {
                                curTopPinState = TopPinState.PIN;
                            }
                        }
                    } else {
                        // Range mode: each sorted position starts a section whose header pins
                        // until the next section's top pushes it up.
                        int startPos = posDataGroup.startPos;
                        // Without an end marker the range ends at the effect view's bottom.
                        int endPos = posDataGroup.endPos == null ? effectView.getHeight() : posDataGroup.endPos;
                        int endPosInScrollY = effectView.getTop() + endPos;
                        String curRangeId = null;
                        int rangeTop = startPos;
                        int rangeBottom = endPos;
                        int rangeLeft = 0;

                        // The first section's top is still at or below the viewport top: GONE if
                        // it is below the visible area, otherwise TOP, resting at startPos.
                        if (effectView.getTop() + startPos >= scrollY) {
                            PosData firstPos = posDataGroup.posDatas.peekFirst();
                            if (firstPos != null) curRangeId = firstPos.id;
                            if ((effectView.getTop() + startPos) > scrollY + scrollView.getHeight()) {
                                curTopPinState = TopPinState.GONE;
                            } else {
                                curTopPinState = TopPinState.TOP;
                            }
                            if (!curTopPinState.equals(posDataGroup.latestTopPinState)) {
                                if (firstPos != null) {
                                    topPinView.setTranslationX(firstPos.left);
                                }
                                topPinView.setTranslationY(startPos);
                            }
                        } else if ((endPosInScrollY - topPinView.getHeight()) > scrollY) {
                            // Finds the last position with top <= pos and the next top after it;
                            // e.g. tops 0 and 500, end 1200, layer height 50, pos 470 gives range
                            // 0 to 500 and BOTTOM at 450, while pos 300 gives PIN at 300.
                            for (PosData pd : posDataGroup.posDatas) {
                                if (pos >= pd.top) {
                                    curRangeId = pd.id;
                                    rangeTop = pd.top;
                                    rangeLeft = pd.left;
                                    continue;
                                } else if (pos <= pd.top) {
                                    rangeBottom = pd.top;
                                    break;
                                }
                            }

                            if (topPinView.getTranslationX() != rangeLeft) {
                                topPinView.setTranslationX(rangeLeft);
                            }

                            // Exactly at the section top the layer rests at that top.
                            if (pos == rangeTop) {
                                curTopPinState = TopPinState.TOP;
                                topPinView.setTranslationY(rangeTop);
                            } else if (pos > rangeBottom - viewHeight) {
                                curTopPinState = TopPinState.BOTTOM;
                                topPinView.setTranslationY(rangeBottom - viewHeight);
                            } else {
                                curTopPinState = TopPinState.PIN;
                                topPinView.setTranslationY(pos);
                            }
                        } else {
                            // Past the pinning range: the last section stays current, BOTTOM while
                            // endPos is still visible and GONE once it has scrolled above the
                            // viewport.
                            PosData latestPos = posDataGroup.posDatas.peekLast();
                            if (latestPos != null) curRangeId = latestPos.id;
                            if (endPosInScrollY <= scrollY) {
                                curTopPinState = TopPinState.GONE;
                            } else {
                                curTopPinState = TopPinState.BOTTOM;
                            }
                            if (!curTopPinState.equals(posDataGroup.latestTopPinState)) {
                                if (latestPos != null) {
                                    topPinView.setTranslationX(latestPos.left);
                                }
                                topPinView.setTranslationY(endPos - topPinView.getHeight());
                            }
                        }

                        // The header event fires only when the section id changes, so scrolling
                        // within one section sends nothing.
                        if (curRangeId != null && !curRangeId.equals(posDataGroup.latestPosId)) {
                            whciTopPinView.trigger(ON_CHANGE_FLY_ORDER_HEADER, "[\"" + curRangeId + "\"]");
                            posDataGroup.latestPosId = curRangeId;
                        }
                    }
                    // Groups start in GONE, so a first pass that computes GONE sends no state
                    // event.
                    if (!curTopPinState.equals(posDataGroup.latestTopPinState)) {
                        posDataGroup.latestTopPinState = curTopPinState;
                        whciTopPinView.trigger(WING_TOP_PIN_STATE_CHANGE, "[\"" + curTopPinState.name() + "\"]");
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged and the pass is abandoned, which can leave some views updated
            // and others not.
            WingLOG.e(TAG, "handlerTopPin fail!", e);
        } finally {
            isDoingTopPin = false;
        }
    }

    /**
     * One section start: its key and its top and left offsets in pixels from the effect view's
     * top-left.
     */
    private static class PosData implements Serializable {

        private static final long serialVersionUID = -6407646180175488912L;

        private String id = null;
        private int top = 0;
        private int left = 0;

        private PosData() {
        }

        private PosData(String id, int left, int top) {
            this.id = id;
            this.left = left;
            this.top = top;
        }

    }

    /**
     * Pin state for one component: sorted sections, the pin range bounds, and the last values
     * announced to the layer view.
     */
    private static class PosDataGroup implements Serializable {

        private static final long serialVersionUID = -1133939294806089283L;

        /**
         * Null means simple mode, where the whole component is one pin range.
         */
        private LinkedList<PosData> posDatas = null;
        private Integer startPos = null;
        /**
         * Null when no end marker was given; the effect view's height is used instead.
         */
        private Integer endPos = null;

        /**
         * Last section id and state sent through trigger, compared on each pass so events fire
         * only on change.
         */
        private String latestPosId = null;
        private TopPinState latestTopPinState = TopPinState.GONE;

        private void clear() {
            // Only the list is emptied; the other fields are left as they were.
            if (posDatas != null) posDatas.clear();
        }

    }

    /**
     * TOP rests at the range start, PIN follows the scroll, BOTTOM rests at the range end, and
     * GONE is below the viewport or past the range.
     */
    private enum TopPinState {
        TOP, PIN, BOTTOM, GONE;
    }

}
