// Stand-in for the OpenAPI library: the API billing service.
package kd.bos.openapi.common.spi;

public interface OpenApiBillService {
	boolean getBillEnabled();
}
