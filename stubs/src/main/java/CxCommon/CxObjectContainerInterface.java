// Stand-in for the connector framework: the ordered business objects of a child attribute of
// cardinality n.
package CxCommon;

public interface CxObjectContainerInterface {
	int getObjectCount();

	BusinessObjectInterface getBusinessObject(int i);

	void insertBusinessObject(BusinessObjectInterface bo);
}
