package demo;

/** Example class registered as a microservice (setting mservice.classes=demo.DemoService). */
public class DemoService {
    public String hello(String name) {
        return "hello " + name;
    }

    public DemoApiController.Order order(String number, Integer qty) {
        DemoApiController.Order o = new DemoApiController.Order();
        o.number = number;
        o.qty = qty;
        return o;
    }
}
