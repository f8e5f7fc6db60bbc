/*
 * Numeric ids that tag each parse-tree node with its kind, paired with a table of display names.
 * The ids run from 0 to 25 without gaps. Each id is also the index of its name in nodeNames; for
 * example, NODE_GREATER is 21 and nodeNames[21] is "GreaterNode". A new node kind therefore takes
 * the next free number, and its name must be appended at that same position.
 */
package expr;

public interface NodeTypes {
    final static int		NODE_VOID				= 0;
    final static int		NODE_AND_EXPR				= 1;
    final static int		NODE_ADD_EXPR				= 2;
    final static int		NODE_SUBTRACT_EXPR			= 3;
    final static int		NODE_INTEGER_LITERAL			= 4;
    final static int		NODE_FLOAT_LITERAL			= 5;
    final static int		NODE_BETWEEN_CLAUSE			= 6;
    final static int		NODE_CONDITIONAL			= 7;
    final static int		NODE_IN_CLAUSE				= 8;
    final static int		NODE_IS_CLAUSE				= 9;
    final static int		NODE_LIKE_CLAUSE			= 10;
    final static int		NODE_LVALUE_LIST			= 11;
    final static int		NODE_IDENTIFIER				= 12;
    final static int		NODE_STRING_LITERAL			= 13;
    final static int		NODE_BOOLEAN_LITERAL			= 14;
    final static int		NODE_NOT_EXPR				= 15;
    final static int		NODE_OR_EXPR				= 16;
    final static int		NODE_MULTIPLY_EXPR			= 17;
    final static int		NODE_DIVIDE_EXPR			= 18;
    final static int		NODE_EQUAL 				= 19;
    final static int		NODE_NOT_EQUAL                          = 20;
    final static int		NODE_GREATER                            = 21;
    final static int		NODE_GREATER_EQUAL                      = 22;
    final static int		NODE_LESS                               = 23;
    final static int		NODE_LESS_EQUAL                         = 24;
    final static int		NODE_UNARY_EXPR                         = 25;
    
    /**
     * The order of this array must follow the constants exactly. Inserting or removing an entry
     * shifts every later name, so each id after that point would map to the wrong name.
     */
    public final static String nodeNames[] = {
                        "void",
                        "AndExprNode",
                        "AddExprNode",
                        "SubtractExprNode",
			"IntegerLiteralNode",
			"FloatPointLiteralNode",
			"BetweenClauseNode",
			"ConditionalNode",
			"InClauseNode",
			"IsClauseNode",
			"LikeClauseNode",
			"LValueListNode",
			"IdentifierNode",
			"StringLiteralNode",
			"BooleanLiteralNode",
			"NotExprNode",
			"OrExprNode",
			"MultiplyExprNode",
			"DivideExprNode",
			"EqualNode",
			"NotEqualNode",
			"GreaterNode",
			"GreaterEqualNode",
			"LessNode",
			"LessEqualNode",
			"UnaryExprNode"};

}
