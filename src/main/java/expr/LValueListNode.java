package expr;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Evaluates its first count children, which must each push a String, and replaces them with one
 * String array.
 */
public class LValueListNode extends BaseNode
{
    private int count=0;
    /**
     * Public constructor 
     *
     * @param id  has the type of NodeTypes to identify 
     */
    public LValueListNode(int id) 
    {
	super(id);
    }
    /** 
     * A constructor initializes from the parser
     *
     * @param p input the parser objecct
     * @param id indicates the node type
     */
    public LValueListNode(SqlParser p, int id) 
    {
	super(p, id);
    } 

    public void dump(String prefix) {
	if (Trace.getLevel() == 1) {
	    Trace.trace("IMLValueLisNode.dump(): enter method");
	    super.dump(prefix);
	    Trace.trace("IMLValueListNode.dump(): leave method");
	}

    }

    /**
     * get the number of string in the value list
     *
     * @return numer of string in the list
     */

    public int getCount() {
	return count;
    }

	
    /**
     * implements the interpret method
     *
     * @param stack holds the value 
     * @param variables is passed on to the child nodes
     */
    public void interpret(Stack stack, Hashtable variables) 
    {
	try {
			
	    // The array size is taken from count, not from the number of children, so setCount must
	    // match the list.
	    String[] stringList=new String[count];
	    int i=0;
	    String lValue;

	    if (Trace.getLevel() == 1) {
		Trace.trace("IMLValueListNode.inpterpret(): enter method");
	    }

	    for (i=0; i< count; i++) {
		getChild(i).interpret(stack,variables);
	    }
		
	    // Popping reverses the order, so the array holds the values last to first; for
	    // ("a","b","c") it holds {"c","b","a"}.
	    for (i=0; i<count; i++) {
		lValue=(String)stack.pop();
		if (Trace.getLevel() == 1) {
		    Trace.trace("IMLValueListNode.interpret(): the string is "+lValue);
		}
		stringList[i]=lValue;
	    }
		
	    stack.push(stringList);
	
	    if (Trace.getLevel() == 1) {
		Trace.trace("IMLValueListNode.interpret(): leave method");
	    }
	} catch (Exception e) {
	    System.err.println("Exception caught "+e);
	    e.printStackTrace();
	}
    }  

    /**
     * set the number of string in the value list
     *
     * @param count with the number
     */
    public void setCount(int count) {

	this.count=count;
    }
	
}
