// Stand-in for SAP's Java connector (JCo): the description of a function module, which a
// JCO.Function is made from.
package com.sap.mw.jco;

public interface IFunctionTemplate {
}
