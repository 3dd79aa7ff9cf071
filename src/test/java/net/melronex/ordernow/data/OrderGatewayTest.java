/*
 * Checks how the OrderGateway singleton builds the current order, under Robolectric and without
 * the base UI test class. getInstance returns one shared object, so setUp resets its venue,
 * categories, orders and payment methods before each test: a shop "venue" at table "table", one
 * category "drinks" and one empty Order. setUp also registers a count listener that writes into
 * the count field. The tests add, update and remove lines, then read the line totals, the reported
 * count, the JSON kept in the "session" preferences, and the error given to a request callback.
 */
package net.melronex.ordernow.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.melronex.ordernow.data.model.Ingredient;
import net.melronex.ordernow.data.model.MenuCategory;
import net.melronex.ordernow.data.model.MenuItem;
import net.melronex.ordernow.data.model.Order;
import net.melronex.ordernow.data.model.OrderLine;
import net.melronex.ordernow.data.model.Shop;
import net.melronex.ordernow_capanno.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrderGatewayTest {

    private Context context;
    private OrderGateway gateway;
    /**
     * The last value the gateway gave the count listener; the tests compare it with the pieces in
     * the order.
     */
    private int count;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        gateway = OrderGateway.getInstance();
        gateway.venue = new Shop();
        gateway.venue.uid = "venue";
        gateway.venue.tableId = "table";
        gateway.categories = new HashMap<>();
        MenuCategory category = new MenuCategory();
        category.uid = "drinks";
        gateway.categories.put(category.uid, category);
        gateway.orders = new ArrayList<>(Arrays.asList(new Order()));
        gateway.paymentMethods = null;
        // The listener stores each value, so an assertion reads the latest count.
        gateway.setCountListener(value -> count = value);
    }

    /**
     * The price is in the units of line totals, so 500 for three pieces gives 1500; the category
     * must match the one put in setUp.
     */
    private static MenuItem item(String uid, int price) {
        MenuItem item = new MenuItem();
        item.uid = uid;
        item.name = uid;
        item.categoryId = "drinks";
        item.price = price;
        return item;
    }

    /**
     * Included ingredients are marked not addable and the others addable; all are selected, so the
     * line takes each as chosen.
     */
    private static Ingredient ingredient(String name, int price, boolean included) {
        Ingredient ingredient = new Ingredient();
        ingredient.name = name;
        ingredient.price = price;
        ingredient.included = included;
        ingredient.addable = !included;
        ingredient.selected = true;
        return ingredient;
    }

    @Test
    public void orderLinesTotalsAndCount() {
        MenuItem beer = item("beer", 500);
        gateway.addMenuItem(context, beer, 2, 0, null, new ArrayList<>());
        // A null note and an empty note count as the same line, so the two adds merge: 2 + 1 = 3
        // pieces, 3 × 500 = 1500.
        gateway.addMenuItem(context, beer, 1, 0, "", new ArrayList<>());
        ArrayList<OrderLine> lines = gateway.orders.get(0).lines;
        assertEquals(1, lines.size());
        assertEquals(3, lines.get(0).quantity);
        assertEquals(1500, lines.get(0).total);
        assertEquals(3, count);

        // an added ingredient is charged, an included one is not; a line with ingredients stays apart
        gateway.addMenuItem(context, item("spritz", 600), 2, 0, null, new ArrayList<>(Arrays.asList(ingredient("ice", 100, true), ingredient("olive", 50, false))));
        assertEquals(2, lines.size());
        // 2 × (600 + 50) = 1300, the included ice adding nothing; the count goes 3 + 2 = 5.
        assertEquals(1300, lines.get(1).total);
        assertEquals(5, count);

        // an item sold by weight: 3 steps of half a kilo at 2000 a kilo, one piece for the badge
        MenuItem cheese = item("cheese", 2000);
        cheese.priceUnitId = "kg";
        cheese.quantityFactor = 0.5;
        cheese.usesQuantityUnit = true;
        gateway.addMenuItem(context, cheese, 3, 0, null, new ArrayList<>());
        // 3 × 0.5 × 2000 = 3000, while the count rises by 1 only, to 6.
        assertEquals(3000, lines.get(2).total);
        assertEquals(6, count);

        // a later course goes after, an earlier one before the lines of later courses
        gateway.addMenuItem(context, item("cake", 400), 1, 2, "no sugar", new ArrayList<>());
        gateway.addMenuItem(context, item("water", 100), 1, 1, null, new ArrayList<>());
        // cake, course 2, is appended at index 3; water, course 1, is then put before it, so cake
        // with its note moves to index 4.
        assertEquals("water", lines.get(3).item.uid);
        assertEquals("no sugar", lines.get(4).note);

        // The count is 8 here, after cake and water; cutting beer from 3 pieces to 1 takes it back
        // to 6, and the total to 1 × 500.
        gateway.updateOrderLine(context, lines.get(0), 1, 0, "cold", new ArrayList<>());
        assertEquals(500, lines.get(0).total);
        assertEquals(6, count);

        // The spritz line holds 2 pieces: 5 lines become 4 and the count goes 6 − 2 = 4.
        gateway.removeOrderLine(context, lines.get(1));
        assertEquals(4, lines.size());
        assertEquals(4, count);
    }

    @Test
    public void listenerClearedWhileAnOrderExists() {
        gateway.addMenuItem(context, item("beer", 500), 1, 0, null, new ArrayList<>());
        // Clearing the listener must not throw, and the next add no longer reaches count, which
        // stays at 1.
        gateway.setCountListener(null);
        gateway.addMenuItem(context, item("beer", 500), 1, 0, null, new ArrayList<>());
        assertEquals(1, count);
    }

    @Test
    public void currentOrderSurvivesInPreferences() throws Exception {
        Ingredient olive = ingredient("olive", 50, false);
        gateway.addMenuItem(context, item("spritz", 600), 1, 1, "tall", new ArrayList<>(Arrays.asList(olive)));

        // Adding a line writes the order as JSON under "current_order"; reading it back checks
        // that the uid, status, total, course, note and ingredient flags survive the round trip.
        String saved = context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("current_order", null);
        Order order = Order.fromJson(new JSONObject(saved));
        OrderLine line = order.lines.get(0);
        assertNull(order.uid);
        assertEquals(Order.OrderStatus.New, order.status);
        assertEquals("spritz", line.item.uid);
        // 600 for one spritz plus 50 for the added olive.
        assertEquals(650, line.total);
        assertEquals(1, line.courseIndex);
        assertEquals("tall", line.note);
        assertEquals("olive", line.ingredients.get(0).name);
        assertTrue(line.ingredients.get(0).selected);
        assertFalse(line.ingredients.get(0).included);
    }

    @Test
    public void noServerGivesTheRequestError() throws Exception {
        // This class starts no GatewayServer. The latch lets the test wait up to 20 seconds for
        // the callback, which runs on another thread; the one-slot array carries the message out
        // of the lambda.
        CountDownLatch done = new CountDownLatch(1);
        String[] error = new String[1];
        gateway.fetchUserModes(context, (message, result) -> {
            error[0] = message;
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(context.getString(R.string.connector_requestError), error[0]);
    }
}
