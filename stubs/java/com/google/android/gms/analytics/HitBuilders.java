// Stand-in for Google Analytics' HitBuilders: a screen view hit as a map of parameters; products
// are numbered "&pr1..", "&pr2.." in the order added.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        private final Map<String, String> params = new HashMap<String, String>();
        private int productCount;

        public ScreenViewBuilder set(String name, String value) {
            params.put(name, value);
            return this;
        }

        public ScreenViewBuilder addProduct(Product product) {
            productCount++;
            for (Map.Entry<String, String> e : product.getParams().entrySet())
                params.put("&pr" + productCount + e.getKey(), e.getValue());
            return this;
        }

        public ScreenViewBuilder setProductAction(ProductAction action) {
            params.putAll(action.getParams());
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>(params);
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
