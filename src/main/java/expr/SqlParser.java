/*
 * Parses a condition expression by recursive descent over a lexer's tokens. Each method returns a
 * respaced text copy of what it read and opens and concludes tree nodes on lookaheadStack.
 * parseConditionalExpr is the top of the descent: it goes down through OR, AND, optional NOT,
 * primary conditions, the comparison forms and arithmetic. Each method picks its branch from the
 * next token's kind, cached in nextKind, or, where one token cannot decide, from a scan that moves
 * only scanPos. Every consumed token advances token along a linked chain and bumps generation,
 * while errorStates and lookaheadCache remember which choices and scans happened at the current
 * generation so generateParseException can list the kinds that would have been accepted. All of
 * this is mutable instance state, which reInit resets for new input.
 */
package expr;

class SqlParser implements expr.NodeTypes, expr.ParserConstants
{
  /**
   * Tree-building scope shared by every parse method. Each method opens a node with pushScope,
   * then either concludes or closes it on success or pops it on failure, so the scope stays
   * balanced when an exception passes up through several levels.
   */
  protected expr.NodeScope   lookaheadStack = new expr.NodeScope();
  /**
   * When true, every parse method prints an entry line and each consumed token or sub-result to
   * standard output; setDebug changes it.
   */
  boolean                 debug          = false;

  /**
   * Only cleared by clearStateStack and returned by getStateStack; no parse method touches it.
   */
  private java.util.Stack stateStack     = new java.util.Stack();

  /**
   * Source of all tokens. consumeToken, peekKind, peekNode, nextNode and scanToken call its
   * getNextToken only when the chain after the relevant token has no next link yet.
   */
  public expr.SelectorLexer  tokenManager;
  /**
   * Set only by the InputStream and Reader constructors; the reInit overloads for those sources
   * reuse this same stream.
   */
  expr.CharStream            inputStream;

  /**
   * Last consumed token. It starts as an empty sentinel Token, and tokens already read ahead hang
   * off its next links, so no position is ever read from the lexer twice.
   */
  public expr.Token          token;
  /**
   * Written by peekKind as token.next before its null check; no other method here reads it.
   */
  public expr.Token          nextToken;

  /**
   * Kind of the token after token, or -1 when not yet known. Every switch reads it first and calls
   * peekKind only on -1, and consumeToken and nextNode reset it because the next token changes.
   */
  private int             nextKind;
  /**
   * Scan cursor used by the scan methods. It moves forward from token during a syntactic lookahead
   * without moving token, and choice points save and restore it to retry another alternative.
   */
  private expr.Token         scanPos;
  /**
   * Furthest token the current scan has reached. scanToken spends budget only when stepping past
   * it, so rewinding and walking over tokens already seen costs nothing.
   */
  private expr.Token         lastPos;

  /**
   * Remaining scan budget in tokens, set from the amount given to a head method. Once it is 0 with
   * scanPos at lastPos, every scan method returns false, treating the input read so far as a
   * match.
   */
  private int             lookahead;

  /** Looking ahead */
  public boolean          lookingAhead   = false;

  private boolean         pendingFlag;

  /** Parser generation. */
  private int             generation;

  /**
   * Generation at which each choice point last took its default branch.
   */
  private final int[]     errorStates    = new int[23];

  /**
   * Indexed like errorStates, one entry per choice point: bit j set means token kind j would have
   * been accepted there. generateParseException reads an entry only when that point's errorStates
   * value equals the current generation.
   */
  private final int[]     choiceMask0    = { 0x000020, 0x000000, 0x00c000, 0x000400, 0x4016c000, 0x40060000, 0x3f000000, 0x000400, 0x000400, 0x000400, 0x002000, 0x000000, 0x40060000, 0x000400, 0x001000, 0x40000000, 0x000000, 0x000000, 0x3f000000, 0x40020000, 0x4010c000, 0x000000, 0x000000, };

  /**
   * Same layout for the higher kinds: bit j stands for kind 32 + j, so a set bit 2 would add kind
   * 34 to the expected list.
   */
  private final int[]     choiceMask1    = { 0x000000, 0x00000c, 0x000000, 0x000000, 0x00000c, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000010, 0x000000, 0x000000, 0x000000, 0x000000, 0x000003, 0x000003, 0x000000, 0x000000, 0x000000, 0x00000c, 0x00000c, };

  /**
   * One chain of cached scans for each of the eight head methods, indexed by the position each
   * passes to addLookahead; rescanLookaheads maps the same index back to the matching scan method,
   * so the two must stay in step. Constructors and reInit put a fresh entry in every slot, which
   * rescanLookaheads and addLookahead rely on since they dereference each slot without a null
   * check.
   */
  private final LookaheadEntry[]  lookaheadCache 			= new LookaheadEntry[8];

  /**
   * True only while rescanLookaheads replays cached scans; it makes scanToken report every kind it
   * tests to recordExpected.
   */
  private boolean		rescanning	=false;
  /**
   * Counts matching consumeToken calls; once it passes 100 it is reset and consumeToken drops the
   * token references of expired cache entries.
   */
  private int			gcCounter	=0;

  /**
   * Expected token sequences for the next error, each an int array of kinds.
   * generateParseException clears and refills it, and recordExpected appends to it only arrays not
   * already present.
   */
  private java.util.Vector		expectedTokens	=new java.util.Vector();
  /**
   * Scratch array built by generateParseException and recordExpected just before it is added to
   * expectedTokens. A new array is made each time, so arrays already stored are never changed
   * afterwards.
   */
  private int[]			currentExpected;
  /**
   * Kind the failing consumeToken wanted, or -1; generateParseException marks it as expected once
   * and then resets it.
   */
  private int			expectedKind	=-1;
  /**
   * Kinds along the scan path being recorded, one per position ahead of token. It has 100 slots,
   * which is why recordExpected ignores positions from 100 up.
   */
  private int[]			lastTokens	=new int[100];
  /**
   * Number of valid entries in lastTokens; generateParseException sets it to 0 before each replay.
   */
  private int			endPos;
  
/**
 * Parser
 */
public SqlParser(
  expr.SelectorLexer i)
{
  // The caller supplies a ready lexer, so inputStream stays null in this form.
  tokenManager = i;
  // Empty sentinel: consumeToken and peekKind look at token.next, so the first real token is
  // fetched lazily as the sentinel's successor.
  token = new expr.Token();
  // -1 makes the first switch call peekKind.
  nextKind = -1;

  generation = 0;

  // -1 never equals generation, which counts up from 0, so no choice point counts as taken before
  // anything is parsed.
  for (int i1 = 0; i1 < 23; i1++)
  {
    errorStates[i1] = -1;
  }

  // Each slot needs a live head entry because addLookahead and rescanLookaheads walk the chain
  // from it without null checks.
  for (int i1 = 0; i1 < lookaheadCache.length; i1++)
  {
    lookaheadCache[i1] = new LookaheadEntry();
  }
}

/**
 * Parser
 */
public SqlParser(
  java.io.InputStream i)
{
  // Wraps the byte stream in the CharStream the lexer reads from; the rest repeats the lexer
  // constructor's setup.
  inputStream = new CharStream(i, 1, 1);
  tokenManager = new SelectorLexer(inputStream);
  token = new expr.Token();
  nextKind = -1;

  generation = 0;

  for (int i1 = 0; i1 < 23; i1++)
  {
    errorStates[i1] = -1;
  }

  for (int i1 = 0; i1 < lookaheadCache.length; i1++)
  {
    lookaheadCache[i1] = new LookaheadEntry();
  }
}

/**
 * Parser
 */
public SqlParser(
  java.io.Reader i)
{
  // Same setup as the InputStream constructor, for a character source.
  inputStream = new CharStream(i, 1, 1);
  tokenManager = new SelectorLexer(inputStream);
  token = new expr.Token();
  nextKind = -1;

  generation = 0;

  for (int i1 = 0; i1 < 23; i1++)
  {
    errorStates[i1] = -1;
  }

  for (int i1 = 0; i1 < lookaheadCache.length; i1++)
  {
    lookaheadCache[i1] = new LookaheadEntry();
  }
}

/**
 * Parses one NOT-level operand and then any number of further operands, each preceded by kind 5,
 * joined with " AND ". For a = 1 AND b = 2 the text is built as "a = 1" + " AND " + "b = 2".
 */
public final String parseAndExpr()
    throws expr.ParseException
{
  String imnotexpr;
  String imandexpr = new String("");

  if (debug)
    System.out.println("---> IMAndExpr");

  imnotexpr = parseNotExpr();

  if (debug)
    System.out.println("IMNotExpr---> " + imnotexpr);

  imandexpr += imnotexpr;

label_2:
  for (;;)
  {
    // Only kind 5 continues the chain. Any other kind ends the loop without being consumed and is
    // left for the caller, for example kind 12 for parseOrExpr or kind 31 for parsePrimaryCond.
    switch ((nextKind != -1) ? nextKind : peekKind())
    {
    case 5:
    {
      consumeToken(5);

      if (debug)
      {
        System.out.println("AND");
      }

      imandexpr += " AND ";

      // The operator node's scope opens only after the operator is consumed, when the left operand
      // is already parsed; closeScope is later passed 2, one for each operand around the operator.
      AndExprNode andexprNode = new AndExprNode(1);
      // True while the scope is still open. The finally block closes the scope only while it is
      // still true, so a scope already popped after a failure is not closed again.
      boolean     flag        = true;
      lookaheadStack.pushScope(andexprNode);

      try
      {
        imnotexpr = parseNotExpr();
      }
      catch (Throwable throwable)
      {
        // On failure an open scope is popped instead of closed, and the flag is cleared so the
        // finally block skips it; popNode covers a scope that had already been concluded.
        if (flag)
        {
          lookaheadStack.popScope(andexprNode);
          flag = false;
        }
        else
        {
          lookaheadStack.popNode();
        }

        // The try body can throw only ParseException as a checked type, so anything else is a
        // RuntimeException or an Error, and these casts rethrow it unchanged.
        if (throwable instanceof expr.ParseException)
        {
          throw (expr.ParseException) throwable;
        }

        if (throwable instanceof RuntimeException)
        {
          throw (RuntimeException) throwable;
        }

        throw (Error) throwable;
      }
      finally
      {
        if (flag)
        {
          lookaheadStack.closeScope(andexprNode, 2);
        }
      }

      if (debug)
      {
        System.out.println("IMNotExpr---> " + imnotexpr);
      }

      imandexpr += imnotexpr;

      continue;
    }

    default:
    {
      break label_2;
    }
    }
  }

  // Marks this choice point as left at the current generation, so if the next consume fails,
  // generateParseException adds this point's mask to the expected kinds.
  errorStates[0] = generation;

  return imandexpr;
}

/**
 * Parses a product and then any run of additions and subtractions, returning the operands' text
 * with " + " or " - " between them.
 */
public final String parseArithmExpr()
    throws expr.ParseException
{
  String improductexpr;
  String imarithmexpr = new String("");

  if (debug)
    System.out.println("---> IMArithmExpr");

  improductexpr = parseProductExpr();

  if (debug)
    System.out.println("IMProductExpr---> " + improductexpr);

  imarithmexpr += improductexpr;

label_3:
  for (;;)
  {
    switch ((nextKind != -1)
               ? nextKind
               : peekKind())
    {
    case 34:
    case 35:
    {
      // A sign alone does not decide here. The two-token scan also checks that the token after the
      // sign can start a factor: a sign, or kind 30, 20, 14 or 15. For a + b it passes; for a + )
      // both scans fail and the else branch raises the error.
      if (lookaheadPlusHead(2))
      {
        consumeToken(34);

        if (debug)
        {
          System.out.println("PLUS");
        }

        imarithmexpr += " + ";

        AddExprNode addexprNode = new AddExprNode(2);
        boolean     flag1       = true;
        lookaheadStack.pushScope(addexprNode);

        try
        {
          improductexpr = parseProductExpr();
        }
        catch (Throwable throwable1)
        {
          if (flag1)
          {
            lookaheadStack.popScope(addexprNode);
            flag1 = false;
          }
          else
          {
            lookaheadStack.popNode();
          }

          if (throwable1 instanceof expr.ParseException)
          {
            throw (expr.ParseException) throwable1;
          }

          if (throwable1 instanceof RuntimeException)
          {
            throw (RuntimeException) throwable1;
          }

          throw (Error) throwable1;
        }
        finally
        {
          if (flag1)
          {
            lookaheadStack.closeScope(addexprNode, 2);
          }
        }

        if (debug)
        {
          System.out.println("IMProductExpr---> " + improductexpr);
        }

        imarithmexpr += improductexpr;
      }
      else if (lookaheadMinusHead(2))
      {
        consumeToken(35);

        if (debug)
        {
          System.out.println("MINUS");
        }

        imarithmexpr += " - ";

        SubtractExprNode subtractexprNode = new SubtractExprNode(3);
        boolean          flag2            = true;
        lookaheadStack.pushScope(subtractexprNode);

        try
        {
          improductexpr = parseProductExpr();
        }
        catch (Throwable throwable2)
        {
          if (flag2)
          {
            lookaheadStack.popScope(subtractexprNode);
            flag2 = false;
          }
          else
          {
            lookaheadStack.popNode();
          }

          if (throwable2 instanceof expr.ParseException)
          {
            throw (expr.ParseException) throwable2;
          }

          if (throwable2 instanceof RuntimeException)
          {
            throw (RuntimeException) throwable2;
          }

          throw (Error) throwable2;
        }
        finally
        {
          if (flag2)
          {
            lookaheadStack.closeScope(subtractexprNode, 2);
          }
        }

        if (debug)
        {
          System.out.println("IMProductExpr---> " + improductexpr);
        }

        imarithmexpr += improductexpr;
      }
      else
      {
        // No alternative fits. consumeToken(-1) reaches generateParseException; -1 marks no single
        // expected kind, so the message comes from errorStates and the replayed scans.
        consumeToken(-1);
        throw new ParseException();
      }

      continue;
    }

    default:
    {
      break label_3;
    }
    }
  }

  errorStates[1] = generation;

  return imarithmexpr;
}

/**
 * Accepts one token of kind 14 or 15, wraps it in an IntegerLiteralNode or FloatLiteralNode
 * holding the token image, and returns that image unchanged.
 */
public final String parseArithmLiteral()
    throws expr.ParseException
{
  expr.Token t5;
  String imarithmliteral = new String("");

  if (debug)
    System.out.println("---> IMArithmLiteral");

  switch ((nextKind != -1) ? nextKind : peekKind())
  {
  case 14:
  {
    IntegerLiteralNode integerliteralNode = new IntegerLiteralNode(4);
    boolean            flag2              = true;
    lookaheadStack.pushScope(integerliteralNode);

    try
    {
      t5 = consumeToken(14);
      // The node is concluded right after its single token is consumed and before setValue, so the
      // flag is cleared. If consumeToken throws, the finally block concludes the scope instead;
      // there is no catch, so the exception still propagates.
      lookaheadStack.concludeScope(integerliteralNode, true);
      flag2 = false;

      integerliteralNode.setValue(t5.image);

      if (debug)
      {
        System.out.println("INTEGER_LITERAL---> " + t5.image);
      }

      imarithmliteral += t5.image;
    }
    finally
    {
      if (flag2)
      {
        lookaheadStack.concludeScope(integerliteralNode, true);
      }
    }

    break;
  }

  case 15:
  {
    FloatLiteralNode floatliteralNode = new FloatLiteralNode(5);
    boolean          flag3            = true;
    lookaheadStack.pushScope(floatliteralNode);

    try
    {
      t5 = consumeToken(15);
      lookaheadStack.concludeScope(floatliteralNode, true);
      flag3 = false;

      floatliteralNode.setValue(t5.image);

      if (debug)
      {
        System.out.println("FLOATIN_POINT_LITERAL---> " + t5.image);
      }

      imarithmliteral += t5.image;
    }
    finally
    {
      if (flag3)
      {
        lookaheadStack.concludeScope(floatliteralNode, true);
      }
    }

    break;
  }

  default:
  {
    // Marked before failing so the error can list this choice point's alternatives.
    errorStates[2] = generation;
    consumeToken(-1);
    throw new ParseException();
  }
  }

  return imarithmliteral;
}

/**
 * Parses arithmetic, an optional kind 10, kind 6, arithmetic, kind 5 and arithmetic, all under one
 * BetweenClauseNode. For x NOT BETWEEN 1 AND 5 it returns "x" + " NOT" + " BETWEEN " + "1" + " AND
 * " + "5", that is "x NOT BETWEEN 1 AND 5".
 */
public final String parseBetweenClause()
    throws expr.ParseException
{
  // Unlike the operator nodes, this scope opens before the first operand is parsed, so the nodes
  // of all three arithmetic operands are created while it is open.
  BetweenClauseNode   betweenclauseNode = new BetweenClauseNode(6);
  boolean             flag1             = true;
  lookaheadStack.pushScope(betweenclauseNode);

  String              imbetweenclause   = new String("");

  if (debug)
    System.out.println("---> IMBetweenClause");

  try
  {
    String arithExpr1 = parseArithmExpr();

    if (debug)
      System.out.println("IMArithmExpr---> " + arithExpr1);

    imbetweenclause += arithExpr1;

    switch ((nextKind != -1) ? nextKind : peekKind())
    {
    case 10:
    {
      consumeToken(10);
      // The NOT is stored as a flag on this node, not as a separate NotExprNode.
      betweenclauseNode.setNegated(true);

      if (debug)
      {
        System.out.println("---> NOT");
      }

      imbetweenclause += " NOT";

      break;
    }

    default:
    {
      errorStates[3] = generation;
      break;
    }
    }

    consumeToken(6);

    if (debug)
    {
      System.out.println("---> BETWEEN");
    }

    imbetweenclause += " BETWEEN ";
    arithExpr1 = parseArithmExpr();

    if (debug)
    {
      System.out.println("IMArithmExpr---> " + arithExpr1);
    }

    imbetweenclause += arithExpr1;
    // This kind 5 is consumed inside the clause, so when control returns, parseAndExpr does not
    // see it and does not treat the upper bound as a new conjunct.
    consumeToken(5);

    if (debug)
    {
      System.out.println("---> AND");
    }

    imbetweenclause += " AND ";
    arithExpr1 = parseArithmExpr();

    if (debug)
    {
      System.out.println("IMArithmExpr---> " + arithExpr1);
    }

    imbetweenclause += arithExpr1;
    lookaheadStack.concludeScope(betweenclauseNode, true);
    flag1 = false;
  }
  catch (Throwable throwable1)
  {
    if (flag1)
    {
      lookaheadStack.popScope(betweenclauseNode);
      flag1 = false;
    }
    else
    {
      lookaheadStack.popNode();
    }

    if (throwable1 instanceof expr.ParseException)
    {
      throw (expr.ParseException) throwable1;
    }

    if (throwable1 instanceof RuntimeException)
    {
      throw (RuntimeException) throwable1;
    }

    throw (Error) throwable1;
  }
  finally
  {
    if (flag1)
    {
      lookaheadStack.concludeScope(betweenclauseNode, true);
    }
  }

  return imbetweenclause;
}

/**
 * Picks one comparison form by trying four unbounded scans in a fixed order (IS, LIKE, IN, then
 * BETWEEN) and otherwise falls back to a simple comparison chosen by the next token's kind. The
 * first scan that matches wins, so a new form must go where no earlier scan can take its prefix.
 */
public final String parseCompareExpr()
    throws expr.ParseException
{
  String compareoperand;
  String imin;
  String imbetween;
  String imcompareexpr = new String("");

  if (debug)
    System.out.println("---> IMCompareExpr");

  // Integer.MAX_VALUE lets the scan run as far as its sequence needs; here that is kind 20
  // followed by kind 8, the prefix that parseIsClause consumes.
  if (lookaheadIsHead(Integer.MAX_VALUE))
  {
    compareoperand = parseIsClause();

    if (debug)
    {
      System.out.println("IMIsClause---> " + compareoperand);
    }

    imcompareexpr += compareoperand;
  }
  else if (lookaheadLikeHead(Integer.MAX_VALUE))
  {
    compareoperand = parseLikeClause();

    if (debug)
    {
      System.out.println("IMLikeClause---> " + compareoperand);
    }

    imcompareexpr += compareoperand;
  }
  else if (lookaheadInHead(Integer.MAX_VALUE))
  {
    imin = parseInClause();

    if (debug)
    {
      System.out.println("IMLikeClause---> " + imin);
    }

    imcompareexpr += imin;
  }
  else if (lookaheadBetweenHead(Integer.MAX_VALUE))
  {
    imbetween = parseBetweenClause();

    if (debug)
    {
      System.out.println("IMLikeClause---> " + imbetween);
    }

    imcompareexpr += imbetween;
  }
  else
  {
    // These kinds can start an operand of parseSimpleCompareExpr, either arithmetic (signs, kinds
    // 14, 15, 20, 30) or kinds 17, 18 and 30.
    switch ((nextKind != -1) ? nextKind : peekKind())
    {
    case 14:
    case 15:
    case 17:
    case 18:
    case 20:
    case 30:
    case 34:
    case 35:
    {
      compareoperand = parseSimpleCompareExpr();

      if (debug)
      {
        System.out.println("IMSimpleCompareExpr---> " + compareoperand);
      }

      imcompareexpr += compareoperand;
      break;
    }

    default:
    {
      errorStates[4] = generation;
      consumeToken(-1);
      throw new ParseException();
    }
    }
  }

  return imcompareexpr;
}

/**
 * Returns the text of one comparison operand: arithmetic when a scan of an arithmetic expression
 * succeeds, otherwise a literal of kind 17 or 18, possibly in parentheses.
 */
public final String parseCompareOperand()
    throws expr.ParseException
{
  String imnonarithmexpr;
  String imarithmexpr;
  String imcompareoperand = new String("");

  if (debug)
    System.out.println("---> IMCompareOperand");

  // The scan is needed because kind 30 can open either an arithmetic term or a parenthesised
  // literal. For ( s ) with s of kind 17 the arithmetic scan fails right after the parenthesis, so
  // the other branch takes it; for ( a + 1 ) the scan succeeds.
  if (lookaheadCompareOperandHead(Integer.MAX_VALUE))
  {
    imarithmexpr = parseArithmExpr();

    if (debug)
    {
      System.out.println("IMArithmExpr---> " + imarithmexpr);
    }

    imcompareoperand += imarithmexpr;
  }
  else
  {
    switch ((nextKind != -1) ? nextKind : peekKind())
    {
    case 17:
    case 18:
    case 30:
    {
      imnonarithmexpr = parseNonArithmExpr();

      if (debug)
      {
        System.out.println("IMNonArithmExpr---> " + imnonarithmexpr);
      }

      imcompareoperand += imnonarithmexpr;
      break;
    }

    default:
    {
      errorStates[5] = generation;
      consumeToken(-1);
      throw new ParseException();
    }
    }
  }

  return imcompareoperand;
}

/**
 * Maps each comparison kind 24 to 29 to its operator text padded with spaces, such as " <> " for
 * kind 29, and fails on any other kind; it builds no node.
 */
public final String parseCompareOperator()
    throws expr.ParseException
{
  String imcompareoperator = new String("");

  if (debug)
    System.out.println("---> IMCompareOperator");

  switch ((nextKind != -1) ? nextKind : peekKind())
  {
  case 24:
  {
    consumeToken(24);

    if (debug)
    {
      System.out.println("LESS");
    }

    imcompareoperator += " < ";
    break;
  }

  case 25:
  {
    consumeToken(25);

    if (debug)
    {
      System.out.println("LESSEQUAL");
    }

    imcompareoperator += " <= ";
    break;
  }

  case 26:
  {
    consumeToken(26);

    if (debug)
    {
      System.out.println("GREATER");
    }

    imcompareoperator += " > ";
    break;
  }

  case 27:
  {
    consumeToken(27);

    if (debug)
    {
      System.out.println("GREATEREQUAL");
    }

    imcompareoperator += " >= ";
    break;
  }

  case 28:
  {
    consumeToken(28);

    if (debug)
    {
      System.out.println("EQUAL");
    }

    imcompareoperator += " = ";
    break;
  }

  case 29:
  {
    consumeToken(29);

    if (debug)
    {
      System.out.println("NOTEQUAL");
    }

    imcompareoperator += " <> ";
    break;
  }

  default:
  {
    errorStates[6] = generation;
    consumeToken(-1);
    throw new ParseException();
  }
  }

  return imcompareoperator;
}

/**
 * Top of the descent: parses one OR expression under a ConditionalNode, then requires kind 0. The
 * returned text is the OR expression's text alone.
 */
public final String parseConditionalExpr()
    throws expr.ParseException
{
  String          imorexpr;
  ConditionalNode conditionalNode = new ConditionalNode(7);
  boolean         flag1           = true;
  lookaheadStack.pushScope(conditionalNode);

  if (debug)
    System.out.println("---> IMConditionalExpr");

  try
  {
    imorexpr = parseOrExpr();

    if (debug)
    {
      System.out.println("IMConditionalExpr---> " + imorexpr);
    }

    // Any token other than kind 0 left after the OR expression makes the whole parse fail here.
    consumeToken(0);
    lookaheadStack.concludeScope(conditionalNode, true);
    flag1 = false;
  }
  catch (Throwable throwable1)
  {
    if (flag1)
    {
      lookaheadStack.popScope(conditionalNode);
      flag1 = false;
    }
    else
    {
      lookaheadStack.popNode();
    }

    if (throwable1 instanceof expr.ParseException)
    {
      throw (expr.ParseException) throwable1;
    }

    if (throwable1 instanceof RuntimeException)
    {
      throw (RuntimeException) throwable1;
    }

    throw (Error) throwable1;
  }
  finally
  {
    if (flag1)
    {
      lookaheadStack.concludeScope(conditionalNode, true);
    }
  }

  return imorexpr;
}

/**
 * Parses an identifier, an optional kind 10, kind 7, kind 30, a list of string expressions and
 * kind 31. For x NOT IN (s1, s2) the text is "x NOT IN  (s1, s2) ", with a doubled space from " IN
 * " followed by " (".
 */
public final String parseInClause()
    throws expr.ParseException
{
  String       lvalue;
  InClauseNode inclauseNode = new InClauseNode(8);
  boolean      flag2        = true;
  lookaheadStack.pushScope(inclauseNode);

  String       iminclause   = new String("");

  if (debug)
    System.out.println("---> IMInClause");

  try
  {
    lvalue = parseLValue();

    if (debug)
      System.out.println("IMLvalue---> " + lvalue);

    iminclause += lvalue;

    switch ((nextKind != -1) ? nextKind : peekKind())
    {
    case 10:
    {
      consumeToken(10);
      // The NOT sets the InClauseNode's own flag rather than producing a NotExprNode.
      inclauseNode.setNotValue(true);

      if (debug)
      {
        System.out.println("NOT");
      }

      iminclause += " NOT";

      break;
    }

    default:
    {
      errorStates[7] = generation;
      break;
    }
    }

    consumeToken(7);

    if (debug)
    {
      System.out.println("IN");
    }

    iminclause += " IN ";
    consumeToken(30);

    if (debug)
    {
      System.out.println("OPENPAREN");
    }

    iminclause += " (";
    lvalue = parseLValueList();

    if (debug)
    {
      System.out.println("IMLValueList---> " + lvalue);
    }

    iminclause += lvalue;
    consumeToken(31);

    if (debug)
    {
      System.out.println("CLOSEPAREN");
    }

    iminclause += ") ";
    lookaheadStack.concludeScope(inclauseNode, true);
    flag2 = false;
  }
  catch (Throwable throwable2)
  {
    if (flag2)
    {
      lookaheadStack.popScope(inclauseNode);
      flag2 = false;
    }
    else
    {
      lookaheadStack.popNode();
    }

    if (throwable2 instanceof expr.ParseException)
    {
      throw (expr.ParseException) throwable2;
    }

    if (throwable2 instanceof RuntimeException)
    {
      throw (RuntimeException) throwable2;
    }

    throw (Error) throwable2;
  }
  finally
  {
    if (flag2)
    {
      lookaheadStack.concludeScope(inclauseNode, true);
    }
  }

  return iminclause;
}

/**
 * Parses an identifier, kind 8, an optional kind 10 and kind 11. For x IS NOT NULL the text is "x
 * IS NOT NULL" and the IsClauseNode is marked negated.
 */
public final String parseIsClause()
    throws expr.ParseException
{
  String         lvalue;
  IsClauseNode   isclauseNode = new IsClauseNode(9);
  boolean        flag2        = true;
  lookaheadStack.pushScope(isclauseNode);

  String         imisclause = new String("");

  if (debug)
    System.out.println("---> IMIsClause");

  int            i = 0;

  try
  {
    lvalue = parseLValue();

    if (debug)
      System.out.println("IMColRef---> " + lvalue);

    imisclause += lvalue;
    consumeToken(8);

    if (debug)
    {
      System.out.println("IS");
    }

    imisclause += " IS";

    switch ((nextKind != -1) ? nextKind : peekKind())
    {
    case 10:
    {
      consumeToken(10);
      isclauseNode.setNegated(true);

      if (debug)
      {
        System.out.println("NOT");
      }

      imisclause += " NOT";

      break;
    }

    default:
    {
      errorStates[8] = generation;
      break;
    }
    }

    consumeToken(11);

    if (debug)
    {
      System.out.println("NULL");
    }

    imisclause += " NULL";
    lookaheadStack.concludeScope(isclauseNode, true);
    flag2 = false;
  }
  catch (Throwable throwable1)
  {
    if (flag2)
    {
      lookaheadStack.popScope(isclauseNode);
      flag2 = false;
    }
    else
    {
      lookaheadStack.popNode();
    }

    if (throwable1 instanceof expr.ParseException)
    {
      throw (expr.ParseException) throwable1;
    }

    if (throwable1 instanceof RuntimeException)
    {
      throw (RuntimeException) throwable1;
    }

    throw (Error) throwable1;
  }
  finally
  {
    if (flag2)
    {
      lookaheadStack.concludeScope(isclauseNode, true);
    }
  }

  return imisclause;
}

/**
 * Parses one string expression and then any number more, each after kind 36, and records the item
 * count on the node. For three items the count is 3 and the text is "s1, s2, s3".
 */
public final String parseLValueList()
    throws expr.ParseException
{
  String         imlstringexpr;
  LValueListNode lvaluelistNode = new LValueListNode(11);
  boolean        flag1          = true;
  lookaheadStack.pushScope(lvaluelistNode);

  String         imlvaluelist   = new String("");
  int            j              = 0;

  if (debug)
    System.out.println("---> IMLValueList");

  try
  {
    imlstringexpr = parseStringExpr();
    // j counts items, not commas: the required first item makes it 1 and each comma adds one. The
    // list is never empty, because the first parseStringExpr must succeed.
    j++;

    if (debug)
      System.out.println("IMLStringExpr---> " + imlstringexpr);

    imlvaluelist += imlstringexpr;

label_4:
    for (;;)
    {
      switch ((nextKind != -1) ? nextKind : peekKind())
      {
      case 36:
      {
        consumeToken(36);
        j++;

        if (debug)
        {
          System.out.println(",");
        }

        imlvaluelist += ", ";
        imlstringexpr = parseStringExpr();

        if (debug)
        {
          System.out.println("IMLStringExpr---> " + imlstringexpr);
        }

        imlvaluelist += imlstringexpr;

        continue;
      }

      default:
      {
        break label_4;
      }
      }
    }

    errorStates[11] = generation;
    lvaluelistNode.setCount(j);
    lookaheadStack.concludeScope(lvaluelistNode, true);
    flag1 = false;
  }
  catch (Throwable throwable1)
  {
    if (flag1)
    {
      lookaheadStack.popScope(lvaluelistNode);
      flag1 = false;
    }
    else
    {
      lookaheadStack.popNode();
    }

    if (throwable1 instanceof expr.ParseException)
    {
      throw (expr.ParseException) throwable1;
    }

    if (throwable1 instanceof RuntimeException)
    {
      throw (RuntimeException) throwable1;
    }

    throw (Error) throwable1;
  }
  finally
  {
    if (flag1)
    {
      lookaheadStack.concludeScope(lvaluelistNode, true);
    }
  }

  return imlvaluelist;
}

/**
 * Parses an identifier, an optional kind 10, kind 9, a pattern, and an optional kind 13 followed
 * by a kind 19 token whose image becomes the LikeNode's escape string.
 */
public final String parseLikeClause()
    throws expr.ParseException
{
  expr.Token  t24;
  String   lvalue;
  LikeNode likeNode = new LikeNode(10);
  // Plays the part the boolean flags play elsewhere: 1 while the LikeNode scope is open, 0 once it
  // is concluded or popped.
  int      i1       = 1;
  lookaheadStack.pushScope(likeNode);
  String   imlikeclause = new String("");

  if (debug)
    System.out.println("---> IMLikeClause");

  try
  {
    lvalue = parseLValue();

    if (debug)
      System.out.println("IMLvalue---> " + lvalue);

    imlikeclause += lvalue;

    switch ((nextKind != -1) ? nextKind : peekKind())
    {
    case 10:
    {
      consumeToken(10);
      likeNode.setNegated(true);

      if (debug)
      {
        System.out.println("NOT");
      }

      imlikeclause += " NOT";

      break;
    }

    default:
    {
      errorStates[9] = generation;
      break;
    }
    }

    consumeToken(9);

    if (debug)
    {
      System.out.println("LIKE");
    }

    imlikeclause += " LIKE ";

    lvalue = parsePattern();

    if (debug)
    {
      System.out.println("IMPattern---> " + lvalue);
    }

    imlikeclause += lvalue;

    switch ((nextKind != -1) ? nextKind : peekKind())
    {
    case 13:
    {
      consumeToken(13);

      if (debug)
      {
        System.out.println("ESCAPE");
      }

      imlikeclause += " ESCAPE ";
      // Once kind 13 is read, the kind 19 token is required; without it the whole clause fails.
      t24 = consumeToken(19);
      likeNode.setEscapeString(t24.image);

      if (debug)
      {
        System.out.println("Escape Pattern---> " + t24.image);
      }

      imlikeclause += t24.image;

      break;
    }

    default:
    {
      errorStates[10] = generation;
      break;
    }
    }

    lookaheadStack.concludeScope(likeNode, true);
    i1 = 0;
  }
  catch (Throwable throwable)
  {
    if (i1 != 0)
    {
      lookaheadStack.popScope(likeNode);
      i1 = 0;
    }
    else
    {
      lookaheadStack.popNode();
    }

    if (throwable instanceof expr.ParseException)
    {
      throw (expr.ParseException) throwable;
    }

    if (throwable instanceof RuntimeException)
    {
      throw (RuntimeException) throwable;
    }

    throw (Error) throwable;
  }
  finally
  {
    if (i1 != 0)
    {
      lookaheadStack.concludeScope(likeNode, true);
    }
  }

  return imlikeclause;
}

/**
 * Returns exactly parseLValueTerm's text; this level adds only its debug output.
 */
public final String parseLValue()
    throws expr.ParseException
{
  String s1;
  String imlvalue = new String("");

  if (debug)
    System.out.println("---> IMLvalue");

  s1 = parseLValueTerm();

  if (debug)
  {
    System.out.println("IMLvalueTerm---> " + s1);
  }

  imlvalue += s1;

  return imlvalue;
}

/**
 * Requires a kind 20 token and uses its image both as the IdentifierNode's name and as the
 * returned text. There is no catch, so a mismatch propagates after the finally block concludes the
 * scope.
 */
public final String parseLValueTerm()
    throws expr.ParseException
{
  expr.Token        t27;
  String         imlvalueterm   = new String("");

  if (debug)
    System.out.println("---> IMLvalueTerm");

  IdentifierNode identifierNode = new IdentifierNode(12);
  boolean        flag1          = true;
  lookaheadStack.pushScope(identifierNode);

  try
  {
    t27 = consumeToken(20);
    lookaheadStack.concludeScope(identifierNode, true);
    flag1 = false;

    identifierNode.setName(t27.image);

    if (debug)
    {
      System.out.println("ID---> " + t27.image);
    }

    imlvalueterm += t27.image;
  }
  finally
  {
    if (flag1)
    {
      lookaheadStack.concludeScope(identifierNode, true);
    }
  }

  return imlvalueterm;
}

public final String parseNonArithmExpr()
    throws expr.ParseException
{
  String nonarithmliteral;
  String imnonarithmexpr = new String("");

  if (debug)
    System.out.println("--->IMNonArithmExpr");

  nonarithmliteral = parseNonArithmLiteral();

  if (debug)
  {
    System.out.println("IMNonArithmLiteral---> " + nonarithmliteral);
  }

  imnonarithmexpr += nonarithmliteral;

  return imnonarithmexpr;
}

/**
 * Accepts a kind 17 or kind 18 literal, each in its own node, or such a literal inside any depth
 * of kind 30 and kind 31 pairs. ( ( s ) ) gives the inner " ( s ) " and then " (  ( s )  ) ".
 */
public final String parseNonArithmLiteral()
    throws expr.ParseException
{
  expr.Token              t28;
  expr.Token              t29;
  String               imnonarithmliteral = new String("");
  String               s                  = null;

  if (debug)
    System.out.println("--->IMNonArithmLiteral");

  switch ((nextKind != -1) ? nextKind : peekKind())
  {
  case 17:
  {
    StringLiteralNode stringliteralNode = new StringLiteralNode(13);
    boolean           flag1             = true;
    lookaheadStack.pushScope(stringliteralNode);

    try
    {
      t28 = consumeToken(17);
      lookaheadStack.concludeScope(stringliteralNode, true);
      flag1 = false;

      stringliteralNode.setValue(t28.image);

      if (debug)
      {
        System.out.println("STRING_LITERAL---> " + t28.image);
      }

      imnonarithmliteral += t28.image;
    }
    finally
    {
      if (flag1)
      {
        lookaheadStack.concludeScope(stringliteralNode, true);
      }
    }

    break;
  }

  case 18:
  {
    BooleanLiteralNode booleanliteralNode = new BooleanLiteralNode(14);
    boolean            flag2              = true;
    lookaheadStack.pushScope(booleanliteralNode);

    try
    {
      t29 = consumeToken(18);
      lookaheadStack.concludeScope(booleanliteralNode, true);
      flag2 = false;

      booleanliteralNode.setValue(t29.image);

      if (debug)
      {
        System.out.println("BOOLEAN_LITERAL--->" + t29.image);
      }

      imnonarithmliteral += t29.image;
    }
    finally
    {
      if (flag2)
      {
        lookaheadStack.concludeScope(booleanliteralNode, true);
      }
    }

    break;
  }

  // The parentheses get no node of their own; only the inner literal creates one.
  case 30:
  {
    consumeToken(30);

    if (debug)
    {
      System.out.println("OPENPAREN");
    }

    imnonarithmliteral += " ( ";
    s = parseNonArithmLiteral();

    if (debug)
    {
      System.out.println("IMNonArithmLiteral---> " + s);
    }

    imnonarithmliteral += s;
    consumeToken(31);

    if (debug)
    {
      System.out.println("CLOSEPAREN");
    }

    imnonarithmliteral += " ) ";

    break;
  }

  default:
  {
    errorStates[12] = generation;
    consumeToken(-1);
    throw new ParseException();
  }
  }

  return imnonarithmliteral;
}

/**
 * Parses an optional kind 10 and one primary condition, returning "NOT " followed by the
 * condition's text when the prefix was there.
 */
public final String parseNotExpr()
    throws expr.ParseException
{
  String imprimarycond;
  String imnotexpr = new String("");

  if (debug)
    System.out.println("---> IMNotExpr");

  boolean     flag1 = false;

  switch ((nextKind != -1) ? nextKind : peekKind())
  {
  case 10:
  {
    consumeToken(10);
    flag1 = true;

    if (debug)
    {
      System.out.println("NOT");
    }

    imnotexpr += "NOT ";

    break;
  }

  default:
  {
    errorStates[13] = generation;
    break;
  }
  }

  // The NotExprNode scope opens either way; what differs is the condition passed to concludeScope,
  // which is true only when NOT was read.
  NotExprNode notexprNode = new NotExprNode(15);
  boolean     flag2       = true;
  lookaheadStack.pushScope(notexprNode);

  try
  {
    imprimarycond = parsePrimaryCond();
  }
  catch (Throwable throwable1)
  {
    if (flag2)
    {
      lookaheadStack.popScope(notexprNode);
      flag2 = false;
    }
    else
    {
      lookaheadStack.popNode();
    }

    if (throwable1 instanceof expr.ParseException)
    {
      throw (expr.ParseException) throwable1;
    }

    if (throwable1 instanceof RuntimeException)
    {
      throw (RuntimeException) throwable1;
    }

    throw (Error) throwable1;
  }
  finally
  {
    if (flag2)
    {
      // flag1 rather than the constant true the other methods pass, so how the node is concluded
      // depends on whether NOT was present.
      lookaheadStack.concludeScope(notexprNode, flag1);
    }
  }

  if (debug)
  {
    System.out.println("IMPrimaryCond---> " + imprimarycond);
  }

  imnotexpr += imprimarycond;

  return imnotexpr;
}

/**
 * Parses AND-level operands separated by kind 12 and joins them with " OR ". Because each operand
 * is a full parseAndExpr, a OR b AND c reads b AND c as one operand.
 */
public final String parseOrExpr()
    throws expr.ParseException
{
  String  imandexpr;
  String  imorexpr = new String("");

  if (debug)
    System.out.println("---> IMOrExpr");

  imandexpr = parseAndExpr();

  if (debug)
    System.out.println("IMAndExpr---> " + imandexpr);

  imorexpr += imandexpr;

label_5:
  for (;;)
  {
    switch ((nextKind != -1) ? nextKind : peekKind())
    {
    case 12:
    {
      consumeToken(12);

      if (debug)
      {
        System.out.println("OR");
      }

      imorexpr += " OR ";

      OrExprNode orexprNode = new OrExprNode(16);
      boolean    flag1      = true;
      lookaheadStack.pushScope(orexprNode);

      try
      {
        imandexpr = parseAndExpr();
      }
      catch (Throwable throwable1)
      {
        if (flag1)
        {
          lookaheadStack.popScope(orexprNode);
          flag1 = false;
        }
        else
        {
          lookaheadStack.popNode();
        }

        if (throwable1 instanceof expr.ParseException)
        {
          throw (expr.ParseException) throwable1;
        }

        if (throwable1 instanceof RuntimeException)
        {
          throw (RuntimeException) throwable1;
        }

        throw (Error) throwable1;
      }
      finally
      {
        if (flag1)
        {
          lookaheadStack.closeScope(orexprNode, 2);
        }
      }

      if (debug)
      {
        System.out.println("IMAndExpr---> " + imandexpr);
      }

      imorexpr += imandexpr;

      continue;
    }

    default:
    {
      break label_5;
    }
    }
  }

  errorStates[14] = generation;

  return imorexpr;
}

/**
 * The pattern after LIKE is any string expression: a kind 17 literal, or one in parentheses.
 */
public final String parsePattern()
    throws expr.ParseException
{
  String impattern = new String("");
  String s15;

  if (debug)
    System.out.println("---> IMPattern");

  s15 = parseStringExpr();

  if (debug)
    System.out.println("IMStringExpr---> " + s15);

  impattern += s15;

  return impattern;
}

/**
 * Chooses between a comparison and a parenthesised OR expression.
 */
public final String parsePrimaryCond()
    throws expr.ParseException
{
  String  imprimarycond;
  String  imcompareexpr;

  imprimarycond = new String("");

  if (debug)
    System.out.println("---> IMPrimaryCond");

  // Unbounded scan that succeeds when an arithmetic expression, or a kind 17 or 18 literal
  // (optionally in parentheses), can be read from here. For ( a = 1 ) the scan meets the
  // comparison kind where kind 31 is needed and fails, so the parenthesis becomes a nested OR
  // expression; for ( a ) = 1 the operand scans fully and the comparison branch is taken.
  if (lookaheadPrimaryHead(Integer.MAX_VALUE))
  {
    imcompareexpr = parseCompareExpr();

    if (debug)
    {
      System.out.println("IMCompareExpr---> " + imcompareexpr);
    }

    imprimarycond += imcompareexpr;
  }
  else
  {
    switch ((nextKind != -1) ? nextKind : peekKind())
    {
    case 30:
    {
      consumeToken(30);

      if (debug)
      {
        System.out.println("OPENPAREN");
      }

      // Unlike parseTerm, this branch adds "(" and ")" with no padding.
      imprimarycond += "(";
      imcompareexpr = parseOrExpr();

      if (debug)
      {
        System.out.println("IMOrExpr---> " + imcompareexpr);
      }

      imprimarycond += imcompareexpr;
      consumeToken(31);

      if (debug)
      {
        System.out.println("CLOSEPAREN");
      }

      imprimarycond += ")";

      break;
    }

    default:
    {
      errorStates[15] = generation;
      consumeToken(-1);
      throw new ParseException();
    }
    }
  }

  return imprimarycond;
}

/**
 * Parses a unary expression and then any sequence of kind 32 or kind 33 operators, each followed
 * by another unary expression and wrapped in a MultiplyExprNode or DivideExprNode.
 */
public final String parseProductExpr()
    throws expr.ParseException
{
  String  imunaryexpr;
  String  improductexpr = new String("");

  if (debug)
    System.out.println("---> IMProductExpr");

  imunaryexpr = parseUnaryExpr();

  if (debug)
    System.out.println("IMUnaryExpr---> " + imunaryexpr);

  improductexpr += imunaryexpr;

label_6:
  for (;;)
  {
    switch ((nextKind != -1) ? nextKind : peekKind())
    {
    case 32:
    case 33:
    {
      // Nothing was consumed since the outer switch, so this re-check reads the same cached
      // nextKind, still 32 or 33.
      switch ((nextKind != -1) ? nextKind : peekKind())
      {
      case 32:
      {
        consumeToken(32);

        if (debug)
        {
          System.out.println("MULTIPLY");
        }

        improductexpr += " * ";

        MultiplyExprNode multiplyexprNode = new MultiplyExprNode(17);
        boolean          flag1            = true;
        lookaheadStack.pushScope(multiplyexprNode);

        try
        {
          imunaryexpr = parseUnaryExpr();
        }
        catch (Throwable throwable1)
        {
          if (flag1)
          {
            lookaheadStack.popScope(multiplyexprNode);
            flag1 = false;
          }
          else
          {
            lookaheadStack.popNode();
          }

          if (throwable1 instanceof expr.ParseException)
          {
            throw (expr.ParseException) throwable1;
          }

          if (throwable1 instanceof RuntimeException)
          {
            throw (RuntimeException) throwable1;
          }

          throw (Error) throwable1;
        }
        finally
        {
          if (flag1)
          {
            lookaheadStack.closeScope(multiplyexprNode, 2);
          }
        }

        if (debug)
        {
          System.out.println("IMUnaryExpr---> " + imunaryexpr);
        }

        improductexpr += imunaryexpr;

        // continue here and the break at the end of the other case both lead to the next loop
        // pass.
        continue;
      }

      case 33:
      {
        consumeToken(33);

        if (debug)
        {
          System.out.println("DIVIDE");
        }

        improductexpr += " / ";

        DivideExprNode divideexprNode = new DivideExprNode(18);
        boolean        flag2          = true;
        lookaheadStack.pushScope(divideexprNode);

        try
        {
          imunaryexpr = parseUnaryExpr();
        }
        catch (Throwable throwable2)
        {
          if (flag2)
          {
            lookaheadStack.popScope(divideexprNode);
            flag2 = false;
          }
          else
          {
            lookaheadStack.popNode();
          }

          if (throwable2 instanceof expr.ParseException)
          {
            throw (expr.ParseException) throwable2;
          }

          if (throwable2 instanceof RuntimeException)
          {
            throw (RuntimeException) throwable2;
          }

          throw (Error) throwable2;
        }
        finally
        {
          if (flag2)
          {
            lookaheadStack.closeScope(divideexprNode, 2);
          }
        }

        if (debug)
        {
          System.out.println("IMUnaryExpr---> " + imunaryexpr);
        }

        improductexpr += imunaryexpr;

        break;
      }

      default:
      {
        errorStates[17] = generation;
        consumeToken(-1);
        throw new ParseException();
      }
      }

      // This break leaves only the outer switch, not the for loop, so another operator is still
      // looked for.
      break;
    }

    default:
    {
      break label_6;
    }
    }
  }

  errorStates[16] = generation;

  return improductexpr;
}

/**
 * Requires an operand, one of the six comparison kinds 24 to 29, and a second operand. Each
 * operator gets its own node type, opened after the operator token, and closeScope is passed 2 for
 * the two operands.
 */
public final String parseSimpleCompareExpr()
    throws expr.ParseException
{
  String  compareoperand1;
  String  imsimplecompareexpr = new String("");

  if (debug)
    System.out.println("---> IMSimpleCompareExpr");

  compareoperand1 = parseCompareOperand();

  if (debug)
  {
    System.out.println("IMCompareOperand---> " + compareoperand1);
  }

  imsimplecompareexpr += compareoperand1;

  switch ((nextKind != -1) ? nextKind : peekKind())
  {
  case 24:
  {
    consumeToken(24);

    if (debug)
    {
      System.out.println("LESS");
    }

    imsimplecompareexpr += " < ";

    LessNode lessNode = new LessNode(23);
    boolean  flag1    = true;
    lookaheadStack.pushScope(lessNode);

    try
    {
      compareoperand1 = parseCompareOperand();
    }
    catch (Throwable throwable1)
    {
      if (flag1)
      {
        lookaheadStack.popScope(lessNode);
        flag1 = false;
      }
      else
      {
        lookaheadStack.popNode();
      }

      if (throwable1 instanceof expr.ParseException)
      {
        throw (expr.ParseException) throwable1;
      }

      if (throwable1 instanceof RuntimeException)
      {
        throw (RuntimeException) throwable1;
      }

      throw (Error) throwable1;
    }
    finally
    {
      if (flag1)
      {
        lookaheadStack.closeScope(lessNode, 2);
      }
    }

    if (debug)
    {
      System.out.println("IMCompareOperand---> " + compareoperand1);
    }

    imsimplecompareexpr += compareoperand1;

    break;
  }

  case 25:
  {
    consumeToken(25);

    if (debug)
    {
      System.out.println("LESSEQUAL");
    }

    imsimplecompareexpr += " <= ";

    LessEqualNode lessequalNode = new LessEqualNode(24);
    boolean       flag2         = true;
    lookaheadStack.pushScope(lessequalNode);

    try
    {
      compareoperand1 = parseCompareOperand();
    }
    catch (Throwable throwable2)
    {
      if (flag2)
      {
        lookaheadStack.popScope(lessequalNode);
        flag2 = false;
      }
      else
      {
        lookaheadStack.popNode();
      }

      if (throwable2 instanceof expr.ParseException)
      {
        throw (expr.ParseException) throwable2;
      }

      if (throwable2 instanceof RuntimeException)
      {
        throw (RuntimeException) throwable2;
      }

      throw (Error) throwable2;
    }
    finally
    {
      if (flag2)
      {
        lookaheadStack.closeScope(lessequalNode, 2);
      }
    }

    if (debug)
    {
      System.out.println("IMCompareOperand---> " + compareoperand1);
    }

    imsimplecompareexpr += compareoperand1;

    break;
  }

  case 26:
  {
    consumeToken(26);

    if (debug)
    {
      System.out.println("GREATER");
    }

    imsimplecompareexpr += " > ";

    GreaterNode greaterNode = new GreaterNode(21);
    boolean     flag3       = true;
    lookaheadStack.pushScope(greaterNode);

    try
    {
      compareoperand1 = parseCompareOperand();
    }
    catch (Throwable throwable3)
    {
      if (flag3)
      {
        lookaheadStack.popScope(greaterNode);
        flag3 = false;
      }
      else
      {
        lookaheadStack.popNode();
      }

      if (throwable3 instanceof expr.ParseException)
      {
        throw (expr.ParseException) throwable3;
      }

      if (throwable3 instanceof RuntimeException)
      {
        throw (RuntimeException) throwable3;
      }

      throw (Error) throwable3;
    }
    finally
    {
      if (flag3)
      {
        lookaheadStack.closeScope(greaterNode, 2);
      }
    }

    if (debug)
    {
      System.out.println("IMCompareOperand---> " + compareoperand1);
    }

    imsimplecompareexpr += compareoperand1;

    break;
  }

  case 27:
  {
    consumeToken(27);

    if (debug)
    {
      System.out.println("GREATEREQUAL");
    }

    imsimplecompareexpr += " >= ";

    GreaterEqualNode greaterequalNode = new GreaterEqualNode(22);
    boolean          flag4            = true;
    lookaheadStack.pushScope(greaterequalNode);

    try
    {
      compareoperand1 = parseCompareOperand();
    }
    catch (Throwable throwable4)
    {
      if (flag4)
      {
        lookaheadStack.popScope(greaterequalNode);
        flag4 = false;
      }
      else
      {
        lookaheadStack.popNode();
      }

      if (throwable4 instanceof expr.ParseException)
      {
        throw (expr.ParseException) throwable4;
      }

      if (throwable4 instanceof RuntimeException)
      {
        throw (RuntimeException) throwable4;
      }

      throw (Error) throwable4;
    }
    finally
    {
      if (flag4)
      {
        lookaheadStack.closeScope(greaterequalNode, 2);
      }
    }

    if (debug)
    {
      System.out.println("IMCompareOperand---> " + compareoperand1);
    }

    imsimplecompareexpr += compareoperand1;

    break;
  }

  case 28:
  {
    consumeToken(28);

    if (debug)
    {
      System.out.println("EQUAL");
    }

    imsimplecompareexpr += " = ";

    EqualNode equalNode = new EqualNode(19);
    boolean   flag5     = true;
    lookaheadStack.pushScope(equalNode);

    try
    {
      compareoperand1 = parseCompareOperand();
    }
    catch (Throwable throwable5)
    {
      if (flag5)
      {
        lookaheadStack.popScope(equalNode);
        flag5 = false;
      }
      else
      {
        lookaheadStack.popNode();
      }

      if (throwable5 instanceof expr.ParseException)
      {
        throw (expr.ParseException) throwable5;
      }

      if (throwable5 instanceof RuntimeException)
      {
        throw (RuntimeException) throwable5;
      }

      throw (Error) throwable5;
    }
    finally
    {
      if (flag5)
      {
        lookaheadStack.closeScope(equalNode, 2);
      }
    }

    if (debug)
    {
      System.out.println("IMCompareOperand---> " + compareoperand1);
    }

    imsimplecompareexpr += compareoperand1;

    break;
  }

  case 29:
  {
    consumeToken(29);

    if (debug)
    {
      System.out.println("NOTEQUAL");
    }

    imsimplecompareexpr += " <> ";

    NotEqualNode notequalNode = new NotEqualNode(20);
    boolean      flag6        = true;
    lookaheadStack.pushScope(notequalNode);

    try
    {
      compareoperand1 = parseCompareOperand();
    }
    catch (Throwable throwable6)
    {
      if (flag6)
      {
        lookaheadStack.popScope(notequalNode);
        flag6 = false;
      }
      else
      {
        lookaheadStack.popNode();
      }

      if (throwable6 instanceof expr.ParseException)
      {
        throw (expr.ParseException) throwable6;
      }

      if (throwable6 instanceof RuntimeException)
      {
        throw (RuntimeException) throwable6;
      }

      throw (Error) throwable6;
    }
    finally
    {
      if (flag6)
      {
        lookaheadStack.closeScope(notequalNode, 2);
      }
    }

    if (debug)
    {
      System.out.println("IMCompareOperand---> " + compareoperand1);
    }

    imsimplecompareexpr += compareoperand1;

    break;
  }

  default:
  {
    errorStates[18] = generation;
    consumeToken(-1);
    throw new ParseException();
  }
  }

  return imsimplecompareexpr;
}

/**
 * Accepts a kind 17 literal, wrapped in a StringLiteralNode with the same id 13 as in
 * parseNonArithmLiteral, or a string expression inside any depth of parentheses.
 */
public final String parseStringExpr()
    throws expr.ParseException
{
  expr.Token string_lit;
  String  literal;
  String  imstringexpr = new String("");

  switch ((nextKind != -1) ? nextKind : peekKind())
  {
  case 17:
  {
    StringLiteralNode stringliteralNode = new StringLiteralNode(13);
    boolean           flag1             = true;
    lookaheadStack.pushScope(stringliteralNode);

    try
    {
      string_lit = consumeToken(17);
      lookaheadStack.concludeScope(stringliteralNode, true);
      flag1 = false;

      stringliteralNode.setValue(string_lit.image);

      if (debug)
      {
        System.out.println("STRING_LITERAL---" + string_lit.image);
      }

      imstringexpr += string_lit.image;
    }
    finally
    {
      if (flag1)
      {
        lookaheadStack.concludeScope(stringliteralNode, true);
      }
    }

    break;
  }

  case 30:
  {
    consumeToken(30);

    if (debug)
    {
      System.out.println("OPENPAREN");
    }

    imstringexpr += " ( ";
    literal = parseStringExpr();

    if (debug)
    {
      System.out.println("IMStringExpr--->" + literal);
    }

    imstringexpr += literal;
    consumeToken(31);

    if (debug)
    {
      System.out.println("CLOSEPAREN");
    }

    imstringexpr += " ) ";

    break;
  }

  default:
  {
    errorStates[19] = generation;
    consumeToken(-1);
    throw new ParseException();
  }
  }

  return imstringexpr;
}

/**
 * Accepts an arithmetic literal, an identifier, or a parenthesised arithmetic expression; the last
 * emits " (" + expression + ") ".
 */
public final String parseTerm()
    throws expr.ParseException
{
  String   term;
  String   imlvalue;
  String   imarithmliteral;
  String   imterm = new String("");

  if (debug)
    System.out.println("---> IMTerm");

  switch ((nextKind != -1) ? nextKind : peekKind())
  {
  case 14:
  case 15:
  {
    imarithmliteral = parseArithmLiteral();

    if (debug)
    {
      System.out.println("IMLiteral---> " + imarithmliteral);
    }

    imterm += imarithmliteral;

    break;
  }

  case 20:
  {
    imlvalue = parseLValue();

    if (debug)
    {
      System.out.println("IMLvalue---> " + imlvalue);
    }

    imterm += imlvalue;

    break;
  }

  case 30:
  {
    consumeToken(30);

    if (debug)
    {
      System.out.println("OPENPAREN");
    }

    imterm += " (";
    // Only arithmetic is allowed inside these parentheses. For ( a = 1 ), parseArithmExpr returns
    // after a, and the following consumeToken(31) fails on the comparison kind.
    term = parseArithmExpr();

    if (debug)
    {
      System.out.println("IMOrExpr---> " + term);
    }

    imterm += term;
    consumeToken(31);

    if (debug)
    {
      System.out.println("CLOSEPAREN");
    }

    imterm += ") ";

    break;
  }

  default:
  {
    errorStates[20] = generation;
    consumeToken(-1);
    throw new ParseException();
  }
  }

  return imterm;
}

/**
 * Opens a UnaryExprNode before any sign, so every term is wrapped in one. A leading kind 35 marks
 * the node negative, while kind 34 only adds "+" to the text; -5 gives "-" + "5".
 */
public final String parseUnaryExpr()
    throws expr.ParseException
{
  String   term_lit;
  UnaryExprNode unaryexprNode = new UnaryExprNode(25);
  boolean       flag1         = true;
  lookaheadStack.pushScope(unaryexprNode);

  String        imunaryexpr    = new String("");

  if (debug)
    System.out.println("---> IMUnaryExpr");

  try
  {
    switch ((nextKind != -1) ? nextKind : peekKind())
    {
    case 34:
    case 35:
    {
      switch ((nextKind != -1) ? nextKind : peekKind())
      {
      case 34:
      {
        consumeToken(34);

        if (debug)
        {
          System.out.println("PLUS");
        }

        imunaryexpr += "+";

        break;
      }

      case 35:
      {
        consumeToken(35);
        unaryexprNode.setNegative(true);

        if (debug)
        {
          System.out.println("MINUS");
        }

        imunaryexpr += "-";

        break;
      }

      default:
      {
        errorStates[21] = generation;
        consumeToken(-1);
        throw new ParseException();
      }
      }

      break;
    }

    // Having no sign is allowed: this records choice point 22 and falls through to the term.
    default:
    {
      errorStates[22] = generation;
      break;
    }
    }

    term_lit = parseTerm();

    if (debug)
    {
      System.out.println("IMTerm---> " + term_lit);
    }

    imunaryexpr += term_lit;
    lookaheadStack.concludeScope(unaryexprNode, true);
    flag1 = false;
  }
  catch (Throwable throwable1)
  {
    if (flag1)
    {
      lookaheadStack.popScope(unaryexprNode);
      flag1 = false;
    }
    else
    {
      lookaheadStack.popNode();
    }

    if (throwable1 instanceof expr.ParseException)
    {
      throw (expr.ParseException) throwable1;
    }

    if (throwable1 instanceof RuntimeException)
    {
      throw (RuntimeException) throwable1;
    }

    throw (Error) throwable1;
  }
  finally
  {
    if (flag1)
    {
      lookaheadStack.concludeScope(unaryexprNode, true);
    }
  }

  return imunaryexpr;
}

/**
 * Reinitialise parser.
 */
public void reInit(
  expr.SelectorLexer j)
{
  // Swaps in a new lexer and clears all per-parse state; the previous input's token chain is
  // dropped together with the old sentinel.
  tokenManager = j;
  token = new expr.Token();
  nextKind = -1;

  // Discards any nodes left from the previous parse.
  lookaheadStack.reset();
  generation = 0;

  for (int i = 0; i < 23; i++)
  {
    errorStates[i] = -1;
  }

  for (int i = 0; i < lookaheadCache.length; i++)
  {
    // Fresh entries replace the old chains, so rescanLookaheads cannot replay a scan from the last
    // input.
    lookaheadCache[i] = new LookaheadEntry();
  }
}

/**
 * Reinitialise parser.
 */
public void reInit(
  java.io.InputStream j)
{
  // Points the CharStream made by a stream or reader constructor at the new source and hands it
  // back to the same lexer.
  inputStream.reInit(j, 1, 1);
  tokenManager.reset(inputStream);
  token = new expr.Token();
  nextKind = -1;

  lookaheadStack.reset();
  generation = 0;

  for (int i = 0; i < 23; i++)
  {
    errorStates[i] = -1;
  }

  for (int i = 0; i < lookaheadCache.length; i++)
  {
    lookaheadCache[i] = new LookaheadEntry();
  }
}

/**
 * Reinitialise parser.
 */
public void reInit(
  java.io.Reader j)
{
  inputStream.reInit(j, 1, 1);
  tokenManager.reset(inputStream);
  token = new expr.Token();
  nextKind = -1;

  lookaheadStack.reset();
  generation = 0;

  for (int i = 0; i < 23; i++)
  {
    errorStates[i] = -1;
  }

  for (int i = 0; i < lookaheadCache.length; i++)
  {
    lookaheadCache[i] = new LookaheadEntry();
  }
}

/**
 * Clear the state stack.
 */
public void clearStateStack()
{
  stateStack.clear();
}

public final void enableTracing()
{
}

public final void disableTracing()
{
}

/**
 * Generate ParseException.
 */
public final ParseException generateParseException()
{
  // Builds the error for the current token: single-kind entries for expectedKind and for each
  // choice point marked at this generation, then multi-token sequences recorded by replaying the
  // live cached scans.
  expectedTokens.removeAllElements();

  // One flag per token kind, 0 to 36.
  boolean[] indices	= new boolean[37];

  for (int i = 0; i < 37; i++)
  {
    indices[i] = false;
  }

  if (expectedKind >= 0)
  {
    indices[expectedKind] = true;
    expectedKind = -1;
  }

  for (int i = 0; i < 23; i++)
  {
    // Only points left at the current generation matter. They were reached after the last consumed
    // token, so their alternatives are what could have been accepted at this position.
    if (errorStates[i] == generation)
    {
      for (int j = 0; j < 32; j++)
      {
        if ((choiceMask0[i] & 1 << j) != 0)
        {
          indices[j] = true;
        }

        if ((choiceMask1[i] & 1 << j) != 0)
        {
          indices[32 + j] = true;
        }
      }
    }
  }

  for (int i = 0; i < 37; i++)
  {
    if (indices[i])
    {
      currentExpected = new int[1];
      currentExpected[0] = i;
      expectedTokens.addElement(currentExpected);
    }
  }

  // Empties the path buffer so the replay records from position 1.
  endPos = 0;
  rescanLookaheads();
  // A final call with position 0 saves the last recorded path into expectedTokens.
  recordExpected(0, 0);

  int[][] alternateChoices;

  alternateChoices = new int[expectedTokens.size()][];

  for (int i = 0; i < expectedTokens.size(); i++)
  {
    alternateChoices[i] = (int[])expectedTokens.elementAt(i);
  }

  // When called from consumeToken, token has been restored to the last token that matched;
  // ParseException receives it along with the expected kind sequences and the token images.
  return new ParseException(token, alternateChoices, ParserConstants.tokenImage);
}

/**
 * Consume next Token.
 */
public final expr.Token nextNode()
{
  // Advances without checking the kind, reusing a token already read ahead when one is linked.
  if (token.next != null)
  {
    token = token.next;
  }
  else
  {
    token = token.next = tokenManager.getNextToken();
  }

  nextKind = -1;
  // Counts as a consumed token for errorStates and cache expiry, like a matching consumeToken.
  generation++;

  return token;
}

/**
 * Returns the stateStack value.
 */
public java.util.Stack getStateStack()
{
  // Returns the field itself, so callers see and change the parser's own stack.
  return stateStack;
}

/**
 * Get the token the given number of positions ahead of the current
 * (or, while looking ahead, the scan) position.
 */
public final expr.Token peekNode(
  int i)
{
  // 0 returns the starting token itself. Each step reads from the lexer only where the chain ends
  // and links the new token in, so later calls and parses reuse it.
  expr.Token token1 = lookingAhead ? scanPos : token;

  for (int i1 = 0; i1 < i; i1++)
  {
    if (token1.next != null)
    {
      token1 = token1.next;
    }
    else
    {
      token1 = token1.next = tokenManager.getNextToken();
    }
  }

  return token1;
}

/**
 * lookaheadPlusHead
 */
private final boolean lookaheadPlusHead(int amount)
{
  // All eight heads follow one pattern: set the budget, start both cursors at the current token,
  // run the scan, record it in the cache, and invert the result, because scans return true on
  // mismatch. With amount 2 the scan reads at most two tokens past token.
  lookahead = amount;
  lastPos = scanPos = token;

  // lookaheadAndSeq looks for kind 34 followed by the start of a factor.
  boolean result = !lookaheadAndSeq();
  // Slot 0 ties this scan to case 0 in rescanLookaheads; each head uses its own slot.
  addLookahead(0, amount);

  return result;
}

/**
 * lookaheadMinusHead
 */
private final boolean lookaheadMinusHead(int amount)
{
  lookahead = amount;
  lastPos = scanPos = token;

  // lookaheadOrSeq has the same shape, with kind 35.
  boolean result = !lookaheadOrSeq();
  addLookahead(1, amount);

  return result;
}

/**
 * lookaheadIsHead
 */
private final boolean lookaheadIsHead(int amount)
{
  lookahead = amount;
  lastPos = scanPos = token;

  // Scans kind 20 then kind 8.
  boolean result = !lookaheadCompareSeq();
  addLookahead(2, amount);

  return result;
}

/**
 * lookaheadLikeHead
 */
private final boolean lookaheadLikeHead(int amount)
{
  lookahead = amount;
  lastPos = scanPos = token;

  boolean result = !lookaheadLikeSeq();
  addLookahead(3, amount);

  return result;
}

/**
 * lookaheadInHead
 */
private final boolean lookaheadInHead(int amount)
{
  lookahead = amount;
  lastPos = scanPos = token;

  boolean result = !lookaheadInSeq();
  addLookahead(4, amount);

  return result;
}

/**
 * lookaheadBetweenHead
 */
private final boolean lookaheadBetweenHead(int amount)
{
  lookahead = amount;
  lastPos = scanPos = token;

  boolean result = !lookaheadBetweenSeq();
  addLookahead(5, amount);

  return result;
}

/**
 * lookaheadCompareOperandHead
 */
private final boolean lookaheadCompareOperandHead(int amount)
{
  lookahead = amount;
  lastPos = scanPos = token;

  // Scans only an arithmetic expression, through lookaheadAlternatives.
  boolean result = !lookaheadIsSeq();
  addLookahead(6, amount);

  return result;
}

/**
 * lookaheadPrimaryHead
 */
private final boolean lookaheadPrimaryHead(int amount)
{
  lookahead = amount;
  lastPos = scanPos = token;

  // Tries an arithmetic expression first and then a literal of kind 17 or 18, possibly in
  // parentheses.
  boolean result = !lookaheadPrimarySeq();
  addLookahead(7, amount);

  return result;
}

/**
 * lookaheadAlternatives
 */
private final boolean lookaheadAlternatives()
{
  // Scan methods return true as soon as the input stops matching and false on a match. The check
  // of lookahead == 0 with scanPos at lastPos after each step returns false early once the budget
  // is spent at the frontier, so a scan that runs out of budget counts as matching. This one scans
  // a factor sequence and then zero or more signed factor sequences, as parseArithmExpr parses
  // them.
  expr.Token token;

  if (lookaheadFactorSeq())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

label_7:
  for (;;)
  {
    // Saves the cursor so a failed attempt at one more + or - step can be undone; that failure
    // ends the loop with the cursor back before it, and the scan still succeeds.
    token = scanPos;

    if (lookaheadPlusAlt())
    {
      scanPos = token;
      break label_7;
    }

    if ((lookahead == 0) && (scanPos == lastPos))
    {
      return false;
    }
  }

  return false;
}

/**
 * lookaheadLiteralAlt
 */
private final boolean lookaheadLiteralAlt()
{
  // Scans one kind 10 token; lookaheadBetweenSeq uses it as the optional token before kind 6.
  if (scanToken(10))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadAndAlt
 */
private final boolean lookaheadAndAlt()
{
  if (lookaheadAlternatives())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadNullAlt
 */
private final boolean lookaheadNullAlt()
{
  if (lookaheadNotAlt())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadUnaryAlt
 */
private final boolean lookaheadUnaryAlt()
{
  expr.Token token;

  // Optional sign: if no sign matches, the cursor goes back and the term is scanned from the same
  // place; if one matches, scanning continues after it.
  token = scanPos;

  if (lookaheadSignedAlt())
  {
    scanPos = token;
  }
  else if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  if (lookaheadTermAlt())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadBooleanAlt
 */
private final boolean lookaheadBooleanAlt()
{
  // Scans one kind 20 token, the kind parseLValueTerm consumes.
  if (scanToken(20))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadPlusAlt
 */
private final boolean lookaheadPlusAlt()
{
  expr.Token token;

  token = scanPos;

  // Two-way choice: kind 34 followed by a factor sequence, or after rewinding, kind 35 followed by
  // one; true only if both fail.
  if (lookaheadAndSeq())
  {
    scanPos = token;

    if (lookaheadOrSeq())
    {
      return true;
    }
    else if ((lookahead == 0) && (scanPos == lastPos))
    {
      return false;
    }
  }
  else if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadNotAlt
 */
private final boolean lookaheadNotAlt()
{
  if (lookaheadParenAlt())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadSignedAlt
 */
private final boolean lookaheadSignedAlt()
{
  expr.Token token;

  token = scanPos;

  // Same two-way choice between single tokens of kind 34 and kind 35.
  if (lookaheadPlusSign())
  {
    scanPos = token;

    if (lookaheadMinusSign())
    {
      return true;
    }
    else if ((lookahead == 0) && (scanPos == lastPos))
    {
      return false;
    }
  }
  else if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadTermAlt
 */
private final boolean lookaheadTermAlt()
{
  expr.Token token;

  token = scanPos;

  // Three-way choice following parseTerm: a parenthesised expression, then kind 20, then kind 14
  // or 15; each failed alternative rewinds to the saved cursor.
  if (lookaheadOpenParen())
  {
    scanPos = token;

    if (lookaheadTermSeq())
    {
      scanPos = token;

      if (lookaheadLiteralSeq())
      {
        return true;
      }
      else if ((lookahead == 0) && (scanPos == lastPos))
      {
        return false;
      }
    }
    else if ((lookahead == 0) && (scanPos == lastPos))
    {
      return false;
    }
  }
  else if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadFactorAlt
 */
private final boolean lookaheadFactorAlt()
{
  expr.Token token;

  token = scanPos;

  // Choice between kind 32 and kind 33, each followed by a unary expression.
  if (lookaheadMultiply())
  {
    scanPos = token;

    if (lookaheadDivide())
    {
      return true;
    }
    else if ((lookahead == 0) && (scanPos == lastPos))
    {
      return false;
    }
  }
  else if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadParenAlt
 */
private final boolean lookaheadParenAlt()
{
  expr.Token token;

  token = scanPos;

  // Follows parseNonArithmLiteral: a parenthesised literal, then kind 17, then kind 18.
  if (lookaheadParenExpr())
  {
    scanPos = token;

    if (lookaheadIdentifier())
    {
      scanPos = token;

      if (lookaheadNotKeyword())
      {
        return true;
      }
      else if ((lookahead == 0) && (scanPos == lastPos))
      {
        return false;
      }
    }
    else if ((lookahead == 0) && (scanPos == lastPos))
    {
      return false;
    }
  }
  else if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadPlusSign
 */
private final boolean lookaheadPlusSign()
{
  if (scanToken(34))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadMinusSign
 */
private final boolean lookaheadMinusSign()
{
  if (scanToken(35))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadOpenParen
 */
private final boolean lookaheadOpenParen()
{
  // Sequence of kind 30, a full arithmetic scan and kind 31; any failing step fails the whole
  // term.
  if (scanToken(30))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  if (lookaheadAlternatives())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  if (scanToken(31))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadTermSeq
 */
private final boolean lookaheadTermSeq()
{
  if (lookaheadNotToken())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadLiteralSeq
 */
private final boolean lookaheadLiteralSeq()
{
  if (lookaheadIntegerSeq())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadMultiply
 */
private final boolean lookaheadMultiply()
{
  // Sequence of kind 32 then a unary expression; lookaheadDivide is the same with kind 33.
  if (scanToken(32))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  if (lookaheadUnaryAlt())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadDivide
 */
private final boolean lookaheadDivide()
{
  if (scanToken(33))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  if (lookaheadUnaryAlt())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadParenExpr
 */
private final boolean lookaheadParenExpr()
{
  // Calls lookaheadParenAlt again, so nested parentheses are followed to any depth.
  if (scanToken(30))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  if (lookaheadParenAlt())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  if (scanToken(31))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadIdentifier
 */
private final boolean lookaheadIdentifier()
{
  if (scanToken(17))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadNotKeyword
 */
private final boolean lookaheadNotKeyword()
{
  if (scanToken(18))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadIntegerSeq
 */
private final boolean lookaheadIntegerSeq()
{
  expr.Token token;

  token = scanPos;

  // Kind 14, or after rewinding, kind 15.
  if (lookaheadInteger())
  {
    scanPos = token;

    if (lookaheadFloat())
    {
      return true;
    }
    else if ((lookahead == 0) && (scanPos == lastPos))
    {
      return false;
    }
  }
  else if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadInteger
 */
private final boolean lookaheadInteger()
{
  if (scanToken(14))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadFloat
 */
private final boolean lookaheadFloat()
{
  if (scanToken(15))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadFactorSeq
 */
private final boolean lookaheadFactorSeq()
{
  expr.Token token;

  // A unary scan and then zero or more multiply or divide steps; the loop stops at the first step
  // that fails, with the cursor restored to before it.
  if (lookaheadUnaryAlt())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

label_9:
  do
  {
    token = scanPos;

    if (lookaheadFactorAlt())
    {
      scanPos = token;
      break label_9;
    }

    if ((lookahead == 0) && (scanPos == lastPos))
    {
      return false;
    }
  }
  while (true);

  return false;
}

/**
 * lookaheadNotToken
 */
private final boolean lookaheadNotToken()
{
  if (lookaheadBooleanAlt())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadNotKeywordAlt
 */
private final boolean lookaheadNotKeywordAlt()
{
  if (scanToken(10))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadBooleanPrefix
 */
private final boolean lookaheadBooleanPrefix()
{
  if (scanToken(10))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadAndSeq
 */
private final boolean lookaheadAndSeq()
{
  // Sequence of kind 34 then a factor sequence; with the budget of 2 from lookaheadPlusHead it
  // sees only the sign and the factor's first token.
  if (scanToken(34))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  if (lookaheadFactorSeq())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadOrSeq
 */
private final boolean lookaheadOrSeq()
{
  if (scanToken(35))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  if (lookaheadFactorSeq())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadCompareSeq
 */
private final boolean lookaheadCompareSeq()
{
  // Kind 20 through lookaheadNotToken, then kind 8.
  if (lookaheadNotToken())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  if (scanToken(8))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadLikeSeq
 */
private final boolean lookaheadLikeSeq()
{
  expr.Token token;

  if (lookaheadNotToken())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  // Optional kind 10 through lookaheadNotKeywordAlt: if it is absent the cursor goes back, and
  // kind 9 is checked at that same place.
  token = scanPos;

  if (lookaheadNotKeywordAlt())
  {
    scanPos = token;
  }
  else if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  if (scanToken(9))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadInSeq
 */
private final boolean lookaheadInSeq()
{
  expr.Token token;

  if (lookaheadNotToken())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  // Same optional kind 10, here before kind 7.
  token = scanPos;

  if (lookaheadBooleanPrefix())
  {
    scanPos = token;
  }
  else if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  if (scanToken(7))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadBetweenSeq
 */
private final boolean lookaheadBetweenSeq()
{
  expr.Token token;

  // A whole arithmetic expression first, then an optional kind 10 and kind 6.
  if (lookaheadAlternatives())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  token = scanPos;

  if (lookaheadLiteralAlt())
  {
    scanPos = token;
  }
  else if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  if (scanToken(6))
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadIsSeq
 */
private final boolean lookaheadIsSeq()
{
  if (lookaheadAlternatives())
  {
    return true;
  }

  if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * lookaheadPrimarySeq
 */
private final boolean lookaheadPrimarySeq()
{
  expr.Token token;

  token = scanPos;

  // Two-way choice: an arithmetic scan, or after rewinding, a literal scan.
  if (lookaheadAndAlt())
  {
    scanPos = token;

    if (lookaheadNullAlt())
    {
      return true;
    }
    else if ((lookahead == 0) && (scanPos == lastPos))
    {
      return false;
    }
  }
  else if ((lookahead == 0) && (scanPos == lastPos))
  {
    return false;
  }

  return false;
}

/**
 * recordExpected
 */
private void recordExpected(int kind, int position)
{
  // Positions at or past 100 are dropped because lastTokens holds only 100 kinds.
  if (position >= 100)
  {
     return;
  }

  // A position one past the end extends the path. Any other position means the replay went back,
  // so the path so far is saved as one expected sequence before it is cut. Kinds a at 1 and b at 2
  // give [a, b]; then c at position 1 saves [a, b] and leaves [c]; the final call with 0 saves
  // [c].
  if (position == endPos + 1)
  {
    lastTokens[endPos++] = kind;
  }
  else if (endPos != 0)
  {
    currentExpected = new int[endPos];

    for (int i = 0; i < endPos; i++)
    {
      currentExpected[i] = lastTokens[i];
    }

    boolean flag = false;

    java.util.Enumeration e = expectedTokens.elements();

    // Linear search for an equal array of the same length, so replaying the same scan twice does
    // not add the sequence twice.
    while (e.hasMoreElements())
    {
      int[] oldToken = (int[]) e.nextElement();

      if (oldToken.length != currentExpected.length)
      {
        continue;
      }

      flag = true;

      for (int i = 0; i < currentExpected.length; i++)
      {
        if (oldToken[i] != currentExpected[i])
        {
          flag = false;
          break;
        }
      }

      if (flag)
      {
        break;
      }
    }

    if (!flag)
    {
      expectedTokens.addElement(currentExpected);
    }

    // Position 0 comes only from the flush in generateParseException; it saves the path without
    // starting a new one.
    if (position != 0)
    {
      endPos = position;
      lastTokens[position - 1] = kind;
    }
  }
}

/**
 * consumeToken
 */
private final expr.Token consumeToken(int kind)
    throws expr.ParseException
{
  // The old token is kept so the parser can step back to it on a mismatch; the token already read
  // stays linked in its next field and is not read again.
  expr.Token token;

  token = this.token;

  if (token.next != null)
  {
    this.token = this.token.next;
  }
  else
  {
    this.token = this.token.next = tokenManager.getNextToken();
  }

  nextKind = -1;

  // Only a match counts in generation, which marks errorStates and expires cache entries.
  if (this.token.kind == kind)
  {
    generation++;
    // Every 101 matches, entries whose expiry is behind generation lose their token reference;
    // rescanLookaheads skips them, since it replays only entries with expiry above generation.
    if (++gcCounter > 100)
    {
      gcCounter = 0;
      for (int i = 0; i < lookaheadCache.length; i++)
      {
        LookaheadEntry e = lookaheadCache[i];

        while (e != null)
        {
          if (e.expiry < generation)
          {
            /* Help GC */
            e.token = null;
          }
          e = e.next;
        }
      }
    }

    return this.token;
  }

  // Steps back so the exception is reported at the last token that matched, and the parser still
  // stands there.
  this.token = token;
  // generateParseException adds this kind to the expected list if it is 0 or more.
  expectedKind = kind;

  throw generateParseException();
}

/**
 * peekKind
 */
private final int peekKind()
{
  // Reads the next token from the lexer only if none is linked yet, stores its kind in nextKind
  // and returns it; token is never moved.
  nextToken = token.next;

  if (nextToken == null)
  {
    return nextKind   = (token.next = tokenManager.getNextToken()).kind;
  }
  else
  {
    return nextKind = nextToken.kind;
  }
}

  /**
   * rescanLookaheads
   */
private final void rescanLookaheads()
{
  // Replays each cached scan still live at this generation with rescanning on, so every kind
  // tested goes to recordExpected; the scans' results are ignored.
  rescanning = true;

  for (int i = 0; i < 8; i++)
  {
    LookaheadEntry e = lookaheadCache[i];

    do
    {
      // Only entries whose scan reached further than the tokens consumed since are replayed; the
      // others describe positions already left behind.
      if (e.expiry > generation)
      {
         // Restores the scan's original budget and start token, resetting lastPos too, so the
         // replay follows the same path and spends budget exactly as before.
         lookahead = e.amount;
         scanPos = e.token;
         lastPos = scanPos;

        switch (i)
        {
        case 0:

          lookaheadAndSeq();
          break;

        case 1:

          lookaheadOrSeq();
          break;

        case 2:

          lookaheadCompareSeq();
          break;

        case 3:

          lookaheadLikeSeq();
          break;

        case 4:

          lookaheadInSeq();
          break;

        case 5:

          lookaheadBetweenSeq();
          break;

        case 6:

          lookaheadIsSeq();
          break;

        case 7:

          lookaheadPrimarySeq();
          break;
        }
      }

      e = e.next;
    }
    while (e != null);
  }

  rescanning = false;
}

/**
 * addLookahead
 */
private final void addLookahead(int position, int amount)
{
  // Reuses the first entry in this slot's chain that has expired, or appends a new one when all
  // are still live.
  LookaheadEntry e = lookaheadCache[position];

  while (e.expiry > generation)
  {
    if (e.next == null)
    {
      e = e.next = new LookaheadEntry();
      break;
    }

    e = e.next;
  }

  // amount minus the budget left is how far the scan reached. For amount 2 with the budget used
  // up, expiry is generation + 2; for Integer.MAX_VALUE with three tokens read, the sum wraps, but
  // int arithmetic brings it back to generation + 3.
  e.expiry = generation+amount-lookahead;
  // The scan's start position, which rescanLookaheads restores when replaying it.
  e.token = token;
  e.amount = amount;
}

/**
 * Advances the scan position by one token; returns true if that token
 * is not of the given kind.
 */
private final boolean scanToken(int kind)
{
  // At the frontier a step costs one unit of budget and moves lastPos too, reading from the lexer
  // if the chain ends; behind the frontier, after a rewind, it moves only scanPos over tokens
  // already read.
  if (scanPos == lastPos)
  {
    lookahead--;

    if (scanPos.next == null)
    {
      scanPos = lastPos = scanPos.next = 
      tokenManager.getNextToken();
    }
    else
    {
      scanPos = lastPos = scanPos.next;
    }
  }
  else
  {
    scanPos = scanPos.next;
  }

  // During a replay, the distance from token to scanPos is the position passed to recordExpected,
  // so the path records which kind was wanted at which offset.
  if (rescanning)
  {
    int i = 0;
    expr.Token token;

    token = this.token;

    // If the chain ends before reaching scanPos, nothing is recorded.
    while ((token != null) && (token != scanPos))
    {
      i++;
      token = token.next;
    }

    if (token != null)
    {
      recordExpected(kind, i);
    }
  }

  // Every scan method builds on this inverted sense: true means mismatch.
  return scanPos.kind != kind;
}

/**
 * One cached scan: expiry is the generation up to which it is replayed, token the position it
 * started from, amount its budget, and next links further scans for the same head.
 */
static final class LookaheadEntry
{
  int           expiry;
  expr.Token       token;
  int           amount;
  LookaheadEntry	next;
}

/**
 * setDebug
 */
public void setDebug(
  boolean flag)
{
  debug = flag;
}
}
