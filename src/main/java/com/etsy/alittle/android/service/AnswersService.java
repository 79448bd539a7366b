/*
 * Logs purchases and searches to Fabric Answers. sendTransactionEvent is reached from
 * AnalyticsService.sendTransactionEvents and logs one purchase event per order. logSearch turns a
 * search's filters into custom attributes and leaves out the unset ones.
 */
package com.etsy.alittle.android.service;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.SearchEvent;
import com.etsy.alittle.android.dto.search.SearchDTO;
import com.etsy.alittle.android.entity.cart.Summary;
import com.etsy.alittle.android.entity.order.Order;
import com.etsy.alittle.android.util.StringUtil;

import java.math.BigDecimal;
import java.util.Currency;

public class AnswersService extends FabricService {

    private static final String TAG = AnswersService.class.getSimpleName();

    public static void sendTransactionEvent(Summary.OrderContainer orderContainer, String currencyCode){
        // Each order becomes its own purchase event. total_quantity sums the entry quantities, so
        // two entries of 2 and 3 give 5 while entries_count is 2.
        for (Order order : orderContainer.getOrders()) {
            // Creates the event object.
            int productsCount = 0;
            for (Order.Entry entry : order.getEntries()) {
                productsCount += entry.getQuantity();
            }
            // Currency.getInstance throws for a code that is not a valid ISO 4217 code. Inside
            // AnalyticsService.sendTransactionEvents, that exception stops the container from
            // being marked as sent.
            PurchaseEvent event = new PurchaseEvent()
                    .putItemPrice(new BigDecimal(order.getMeta().getTotal()))
                    .putCurrency(Currency.getInstance(currencyCode))
                    .putCustomAttribute("entries_count", order.getEntries().size())
                    .putCustomAttribute("payment_method", order.getPaymentMethod().getId())
                    .putCustomAttribute("total_quantity", productsCount)
                    .putCustomAttribute("delivery_price", order.getMeta().getTotalShipping())
                    ;
            // Send the event to fabric answers
            Answers.getInstance().logPurchase(event);
        }
    }

    public static void logSearch(SearchDTO searchDTO, int nbHits) {
        SearchEvent searchEvent = new SearchEvent()
                .putCustomAttribute("nb_hits", nbHits)
                .putCustomAttribute("facets_count", searchDTO.getFacetFiltersCount());
        searchEvent.putCustomAttribute("sort", searchDTO.getSortString());
        String filterCategoryId = searchDTO.getDeepestCategorySelected();
        if (filterCategoryId != null) {
            searchEvent.putCustomAttribute("category_id", filterCategoryId);
        }
        // Price and size bounds of zero or below count as unset and are left out; the sort string
        // is always attached.
        if (searchDTO.getUpperPrice() > 0) {
            searchEvent.putCustomAttribute("upper_price", searchDTO.getUpperPrice());
        }
        if (searchDTO.getLowerPrice() > 0) {
            searchEvent.putCustomAttribute("lower_price", searchDTO.getLowerPrice());
        }
        if (searchDTO.getUpperSize() > 0) {
            searchEvent.putCustomAttribute("upper_size", searchDTO.getUpperSize());
        }
        if (searchDTO.getLowerSize() > 0) {
            searchEvent.putCustomAttribute("lower_size", searchDTO.getLowerSize());
        }
        // A null or blank query is not sent, so a search made only of filters logs no query.
        if (!StringUtil.isNullOrBlank(searchDTO.getQuery())) {
            searchEvent.putQuery(searchDTO.getQuery());
        }
        Answers.getInstance().logSearch(searchEvent);
    }

}
