/*
 * Holds one hypermedia link as a plain Jackson bean. It has a relation string, an HTTP verb and a
 * target URI, each nullable and set on its own through its setter. The getters' annotations fix
 * the JSON keys rel, method and href.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Hateoas Link Object")
public class Link   {
  
  private String rel = null;
  /**
   * Jackson by default reads and writes these constants by name, so the JSON value must be exactly
   * GET, POST, PUT, PATCH or DELETE, in upper case.
   */
  public enum MethodEnum {
     GET, POST, PUT, PATCH, DELETE, 
  };
  private MethodEnum method = null;
  private String href = null;

  
  @ApiModelProperty(required = false, value = "Actual URI String")
  @JsonProperty("href")
  public String getHref() {
    return href;
  }

  
  @ApiModelProperty(required = false, value = "HTTP Method")
  @JsonProperty("method")
  public MethodEnum getMethod() {
    return method;
  }
  
  @ApiModelProperty(required = false, value = "Relation to the resource")
  @JsonProperty("rel")
  public String getRel() {
    return rel;
  }

  public void setHref(String href) {
    this.href = href;
  }

  public void setMethod(MethodEnum method) {
    this.method = method;
  }

  public void setRel(String rel) {
    this.rel = rel;
  }


  @Override
  public String toString()  {
    // Null fields print as the word null: rel self, method GET and no href give the lines rel:
    // self, method: GET and href: null.
    StringBuilder sb = new StringBuilder();
    sb.append("class Link {\n");
    
    sb.append("  rel: ").append(rel).append("\n");
    sb.append("  method: ").append(method).append("\n");
    sb.append("  href: ").append(href).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
