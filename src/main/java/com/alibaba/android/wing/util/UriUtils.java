package com.alibaba.android.wing.util;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.product.model.Product;

public class UriUtils {

    public final static int NONE_INDEX=-1;
    /**
     * This one shared array is returned whenever the input has no "://", so callers must not write
     * into it.
     */
    public final static int[] EMPTY_ARRAYS={NONE_INDEX,NONE_INDEX,NONE_INDEX,NONE_INDEX,NONE_INDEX,NONE_INDEX,NONE_INDEX,NONE_INDEX};

    public static int[] urlStringToSimpleUriPartIndexes(String urlString){
        int schemeEndIdx=urlString.indexOf("://");
        if(schemeEndIdx==-1){
            return EMPTY_ARRAYS;
        }
        int hostStartIdx=schemeEndIdx+3;
        int pathStartIdx=urlString.indexOf('/',hostStartIdx);
        // Adding one turns indexOf's -1 into 0, which the tests below read as absent, so an absent
        // query or fragment keeps start 0 with end NONE_INDEX.
        int queryStartIdx=urlString.indexOf('?',pathStartIdx>0?pathStartIdx:hostStartIdx)+1;
        int fragmentStartIdx=urlString.indexOf('#',queryStartIdx>0?queryStartIdx:
                (pathStartIdx>0?pathStartIdx:hostStartIdx))+1;
        int fragmentEndIdx= fragmentStartIdx<=0?NONE_INDEX:urlString.length();
        int queryEndIdx= queryStartIdx<=0?NONE_INDEX:(fragmentStartIdx<=0?urlString.length():fragmentStartIdx-1);
        // the host and the path end before the '?' or '#' that follows them
        int pathEndIdx= pathStartIdx<=0?NONE_INDEX:(queryStartIdx<=0?(fragmentStartIdx<=0?urlString.length():fragmentStartIdx-1):queryStartIdx-1);
        // start/end pairs for host, path, query and fragment; NONE_INDEX where a part is absent
        int[] partIndexes=new int[]{hostStartIdx,
                hostStartIdx>0?(pathStartIdx>0?pathStartIdx:(queryStartIdx>0?queryStartIdx-1:(fragmentStartIdx>0?fragmentStartIdx-1:urlString.length()))):NONE_INDEX,pathStartIdx,pathEndIdx,queryStartIdx,queryEndIdx,fragmentStartIdx,fragmentEndIdx};
        return partIndexes;
    }

    public static String convertUrlConfigToReal(String defaultProductName, String url) {
        String urlFormatWZ = null;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        int i = url.indexOf(':');
        if (i > 0) {
            defaultProductName = url.substring(0, i);
            urlFormatWZ = url.substring(i + 1);
        } else {
            urlFormatWZ = url;
        }

        Product product = BeanFactory.productManager.getProductByName(defaultProductName);
        if (product != null && product.wing != null && product.wing.getBooleanValue("supportRemote")) {
            return "http://" + product.domain + "/" + urlFormatWZ;
        }
        else{
            return "wz://" + defaultProductName + "/" + urlFormatWZ;
        }
    }

}
