package expr;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Common operations on nodes of a parse tree.
 */ 
public interface Node2 {
/**
 * Add a tree node as a child of this node at position index.
 *
 * @param tfNode node to be added as a child of this node
 * @param tfIndex position of the child
 */
	public void addChild(Node2 tfNode, int tfIndex);
	
/**
 * Close this node.
 */
	public void close();
	
/**
 * Get the child of this node at the given position.
 *
 * @param tfIndex zero-based index of the child node desired
 * @return desired child node
 */
	public Node2 getChild(int tfIndex);
	
/**
 * Get the number of children this node contains.
 *
 * @return number of children
 */
	public int getChildCount();
	
/**
 * Get parent of this node.
 *
 * @return parent of this node
 */
	public Node2 getParent();
	
/**
 * Interpret this node. It's a method of interpreter pattern.
 *
 * @param tfNodeStack the work stack for the interpreter
 * @param tfClientProperties Client's JMS properties
 */
	public void interpret(Stack tfNodeStack, Hashtable tfClientProperties);
	
/**
 * Open this node.
 */
	public void open();

/**
 * Render this node back to text form.
 *
 * @param tfClientProperties Client's JMS properties
 * @return string representation of this node
 */
	public String render(Hashtable tfClientProperties);

/**
 * Set parent of this node. 
 * @param tfNewParent node to be set as new parent of this node
 */
	public void setParent(Node2 tfNewParent);

}
