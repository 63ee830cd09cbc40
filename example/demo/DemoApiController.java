/*
 * Declares two annotated operations of the app demoapp: a POST query that takes an OrderQuery bean
 * and returns a list of Order, and a GET lookup by an order number string. The nested beans put
 * @ApiParam on public fields, so request and response parameters, including the nested Customer
 * and the List<String>, can be read from their declarations together with descriptions, required
 * flags and examples.
 */
package demo;

import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiHeader;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/** Example custom API class of the app "demoapp": an order query and an order lookup (the forms read only the signatures and annotations). */
@ApiController(value = "demoapp")
public class DemoApiController {
    /**
     * Besides its mapping, this operation declares one request header and one error code, each
     * with a description.
     */
    @ApiMapping(value = "queryorders", method = "POST", name = "Query orders")
    @ApiHeader(name = "x-trace-id", desc = "trace id", example = "t-1")
    @ApiErrorCode(code = "order.none", desc = "no order matches")
    public List<Order> query(@ApiParam(value = "the query", required = true) OrderQuery query) {
        return null;
    }

    @ApiMapping(value = "getorder", method = "GET", name = "Get an order")
    public Order get(@ApiParam(value = "order number", required = true, example = "SO-001") String number) {
        return null;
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
    }
}
