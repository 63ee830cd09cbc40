package demo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiHeader;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/** Example custom API class of the app "demoapp": an order query and an order lookup. */
@ApiController(value = "demoapp", desc = "Demo orders")
public class DemoApiController {
    private static final List<Order> ORDERS = Arrays.asList(new Order("SO-001", "acme", 3), new Order("SO-002", "globex", 5));

    @ApiMapping(value = "queryorders", method = "POST", name = "Query orders")
    @ApiHeader(name = "x-trace-id", desc = "trace id", example = "t-1")
    @ApiErrorCode(code = "order.none", desc = "no order matches")
    public List<Order> query(@ApiParam(value = "the query", required = true) OrderQuery query) {
        List<Order> found = new ArrayList<>();
        for (Order o : ORDERS) {
            if ((query.numbers == null || query.numbers.isEmpty() || query.numbers.contains(o.number))
                    && (query.customer == null || o.customer.equals(query.customer.name))) {
                found.add(o);
            }
        }
        return found;
    }

    @ApiMapping(value = "getorder", method = "GET", name = "Get an order")
    public Order get(@ApiParam(value = "order number", required = true, example = "SO-001") String number) {
        return ORDERS.stream().filter(o -> o.number.equals(number)).findFirst().orElse(null);
    }

    /** Request bean: a nested bean and a list. */
    public static class OrderQuery {
        @ApiParam(value = "order numbers", example = "[\"SO-001\"]")
        public List<String> numbers;
        @ApiParam(value = "the customer")
        public Customer customer;
    }

    public static class Customer {
        @ApiParam(value = "customer name", required = true, example = "acme")
        public String name;
    }

    public static class Order {
        @ApiParam(value = "order number", example = "SO-001")
        public String number;
        @ApiParam(value = "customer name", example = "acme")
        public String customer;
        @ApiParam(value = "quantity", example = "1")
        public Integer qty;

        public Order() {
        }

        Order(String number, String customer, Integer qty) {
            this.number = number;
            this.customer = customer;
            this.qty = qty;
        }
    }
}
