/*
 * Builds a ProductURL with a preset empty Layout and a product found by its URL string.
 */
package com.alibaba.android.wing.product.model;

import com.alibaba.android.wing.BeanFactory;

public class RemoteProductURL extends ProductURL {
	public RemoteProductURL(String urlString) {
		super(urlString);
		super.setLayout(new Layout());
		Product product = BeanFactory.productManager.getProductByUrlString(urlString);
		super.setProduct(product);
	}

}
