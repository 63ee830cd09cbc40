package demo;

/** Example class registered as a microservice (setting mservice.classes=demo.DemoService); the forms read only the signatures. */
public class DemoService {
    public String hello(String name) {
        return null;
    }

    public DemoApiController.Order order(String number, Integer qty) {
        return null;
    }
}
