/*
 * Holds one action argument's name, its related state variable and its zero-based position among
 * the arguments of the same direction, as assigned by ActionImpl's constructor.
 */
package com.zalnoren.mbs.impl.services.upnp.cp.api;

import org.osgi.service.upnp.UPnPStateVariable;

public class ArgumentWrapper{
  private String  argumentName;
  /**
   * ActionImpl.invoke uses this position as the index into its name and value arrays.
   */
  private int     pos;
  private SSV     relatedSSV;
  private boolean isRetval = false;
                                                                                                                                                            
  public String getName(){
    return argumentName;

  }

  public ArgumentWrapper (
    String argumentName, 
    SSV relatedSSV,
    int pos){

    this.pos = pos;
    this.argumentName = argumentName;
    this.relatedSSV = relatedSSV;
  } //ArgumentWrapper()
  
  /**
   * ActionImpl reads the UPnP data type from this variable to convert values in both directions.
   */
  public UPnPStateVariable getRealtedSSV(){
    return this.relatedSSV;
  }
  
  public boolean isReturnArgument(){
    return isRetval;
  }

  public int getPossition(){
    return this.pos;
  }

}//ArgumentWrapper class
