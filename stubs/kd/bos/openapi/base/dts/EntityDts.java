// Stand-in for the OpenAPI library: entity names of the OpenAPI data.
package kd.bos.openapi.base.dts;

public enum EntityDts {
	openapi_scriptapi
}
