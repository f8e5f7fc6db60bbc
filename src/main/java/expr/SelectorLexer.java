/*
 * Splits selector text read from a CharStream into Token objects, one per getNextToken call, using
 * two lexical states. State 1, the starting state, dispatches on the first character to a chain of
 * literal scanners that carry the still-possible token kinds as a bitmask, then hands over to
 * matchLongToken, a table-free NFA that keeps whichever match is longer. State 0 skips whitespace
 * and runs the smaller NFA in matchToken. All scanners share curChar, matchedKind and matchedPos,
 * and the NFA loops share stateSet, stateSeen and generation. Kinds 13 and 19 switch between the
 * two states.
 */
package expr;

import java.io.IOException;

/** Token Manager. */
public class SelectorLexer implements ParserConstants
{

   /**
    * Stores only the stream. lexState comes from the instance initializer, so scanning starts in
    * state 1. stateSeen and generation both start at zero, and the first generation bump in a
    * match loop already makes every stamp stale.
    */
   public SelectorLexer(CharStream stream)
   {
      input = stream;
   }

   /**
    * Runs the plain constructor first, so input is set before setLexicalState can throw for a
    * state other than 0 or 1.
    */
   public SelectorLexer(CharStream stream, int lexState)
   {
      this(stream);
      setLexicalState(lexState);
   }

   /**
    * Prepares for a new stream: lexState returns to defaultLexState and resetGenerations clears
    * the dedup stamps. matchedKind is left as it is because getNextToken assigns it before each
    * scan.
    */
   public void reset(CharStream stream)
   {
      stateCount = matchedPos = 0;
      lexState = defaultLexState;
      input = stream;
      resetGenerations();
   }

   /**
    * reset runs first so that the state chosen here is not overwritten by defaultLexState.
    */
   public void resetWithState(CharStream stream, int lexState)
   {
      reset(stream);
      setLexicalState(lexState);
   }

   /**
    * Sets generation to MIN_VALUE | 1, one above MIN_VALUE, and every stateSeen entry to
    * MIN_VALUE, so no state counts as already added. The match loops call this when generation
    * reaches MAX_VALUE, so the counter never wraps.
    */
   private final void resetGenerations()
   {
      generation = Integer.MIN_VALUE | 1;
      // The test decrements before indexing, so the body visits indexes 28 down to 0, which is all
      // 29 entries.
      int i = 29;
      for (;;)
      {
         if (i-- <= 0)
            break;
         stateSeen[i] = Integer.MIN_VALUE;
      }
   }

   /**
    * Only states 0 and 1 exist. Any other value throws a ConsumerException with code 2 and leaves
    * lexState unchanged.
    */
   public void setLexicalState(int newState)
   {
      if (newState >= 2 || newState < 0)
         throw new ConsumerException
            ("Error: Ignoring invalid lexical state : " + newState + ". State unchanged.", 2);
      else
         lexState = newState;
   }

   /**
    * Loops until it builds a token or throws. Each pass starts a token with beginToken and scans
    * in the current lexical state. It then either returns the token, drops a skipped kind and
    * loops again, or reports an error.
    */
   public final Token getNextToken()
   {
      Token token = null;
      int curPos = 0;
      do
      {
         try
         {
            // A failing beginToken means no characters remain, and that case is turned into a
            // token of kind 0.
            curChar = input.beginToken();
         }
         catch (IOException ioe)
         {
            matchedKind = 0;
            token = makeToken();
            break;
         }
         switch (lexState)
         {
            default :
               break;
            case 0 :
               try
               {
                  // skip tab, newline, carriage return and space
                  while (curChar <= ' '
                         && (0x100002600L & 1L << curChar) != 0L)
                     curChar = input.beginToken();
               }
               catch (IOException ioe1)
               {
                  // On end of input while skipping whitespace the loop restarts, and beginToken is
                  // tried again at the top.
                  continue;
               }
               // Integer.MAX_VALUE marks that nothing has matched yet; the scanners overwrite it
               // when they recognise a kind.
               matchedKind = Integer.MAX_VALUE;
               matchedPos = 0;
               curPos = scanDefault();
               break;
            // State 1 goes through the literal dispatch in scanPunctuation before its NFA.
            case 1 :
               matchedKind = Integer.MAX_VALUE;
               matchedPos = 0;
               curPos = scanPunctuation();
               break;
         }
         // A match exists, so characters read past it are given back. curPos counts the characters
         // consumed, while matchedPos is the zero-based index of the last matched one. With curPos
         // 4 and matchedPos 1, two characters are backed up.
         if (matchedKind != Integer.MAX_VALUE)
         {
            if (matchedPos + 1 < curPos)
               input.backup(curPos - matchedPos - 1);
            // kinds whose bit is set are returned as tokens, the others are skipped
            if ((skipKindMask[matchedKind >> 6]
                 & 1L << (matchedKind & 0x3f)) != 0L)
            {
               token = makeToken();
               // kindToState holds -1 except for kind 13, which maps to state 0, and kind 19,
               // which maps to state 1. So only those two kinds change the lexical state.
               if (kindToState[matchedKind] != -1)
                  lexState = kindToState[matchedKind];
               break;
            }
            // A skipped kind can still switch the state before the next token is tried.
            if (kindToState[matchedKind] != -1)
               lexState = kindToState[matchedKind];
            continue;
         }
         // No kind matched. The end position is taken before probing, and a single readChar/backup
         // pair then tells whether the failure happened at end of input.
         int errorLine = input.getEndLine();
         int errorColumn = input.getEndColumn();
         String errorAfter = null;
         boolean toEOF = false;
         try
         {
            input.readChar();
            input.backup(1);
         }
         catch (IOException e1)
         {
            toEOF = true;
            // At end of input the error column moves one past the offending character, or to
            // column 0 of the next line when that character is code 10 or 13.
            errorAfter = curPos > 1 ? input.getImage() : "";
            if (curChar == 10 || curChar == 13)
            {
               errorLine++;
               errorColumn = 0;
            }
            else
               errorColumn++;
         }
         if (!toEOF)
         {
            // Not at end of input: steps back one more character before taking the image text for
            // the error.
            input.backup(1);
            errorAfter = curPos > 1 ? input.getImage() : "";
         }
         // The exception carries the end-of-input flag, the lexical state, the position, the text
         // before the failure and the offending character, with code 0.
         throw new ConsumerException(toEOF, lexState, errorLine,
                                     errorColumn, errorAfter, curChar, 0);
      }
      while (true);
      return token;
   }

   /**
    * Appends nextStates[start..end] inclusive without the generation check, so a state can appear
    * twice. The do-while always adds at least the first entry.
    */
   private final void addStates(int start, int end)
   {
      do
         stateSet[stateCount++] = nextStates[start];
      while (start++ != end);
   }

   /**
    * Adds a state at most once per input character. stateSeen[state] holds the generation in which
    * the state was last added, and generation changes for every character, so the array never
    * needs clearing between steps.
    */
   private final void addState(int state)
   {
      if (stateSeen[state] != generation)
      {
         stateSet[stateCount++] = state;
         stateSeen[state] = generation;
      }
   }

   /**
    * Adds the two consecutive nextStates entries at index and index + 1, each through the dedup in
    * addState.
    */
   private final void addStatePairs(int index)
   {
      addState(nextStates[index]);
      addState(nextStates[index + 1]);
   }

   /**
    * Like addStates, but each state goes through the dedup. For example, addStateRange(6, 8) adds
    * nextStates[6..8], which are states 6, 8 and 10.
    */
   private final void addStateRange(int start, int end)
   {
      do
         addState(nextStates[start]);
      while (start++ != end);
   }

   private final void addTwoStates(int state1, int state2)
   {
      addState(state1);
      addState(state2);
   }

   /**
    * A non-null tokenImages entry gives a fixed image for the kind; a null entry falls back to the
    * text the stream collected. Positions are read from the stream, so this must run before any
    * further read.
    */
   private final Token makeToken()
   {
      Token token = Token.newToken(matchedKind);
      token.kind = matchedKind;
      String string = tokenImages[matchedKind];
      token.image = string != null ? string : input.getImage();
      token.beginLine = input.getBeginLine();
      token.beginColumn = input.getBeginColumn();
      token.endLine = input.getEndLine();
      token.endColumn = input.getEndColumn();
      return token;
   }

   /** Runs the state machine of lexical state 0 and returns the number of
    * characters read. */
   private final int matchToken(int startState, int matchedLen)
   {
      // stateSet is used as two halves of 5 slots. States for the current character are read from
      // one half while states for the next character are written into the other. Starting with
      // startsAt 0, index 1 and stateCount 5, the start state sits alone in slot 0 and its
      // successors fill slots from 5 upward.
      int startsAt = 0;
      stateCount = 5;
      int index = 1;
      stateSet[0] = startState;
      int kind = Integer.MAX_VALUE;
      for (;;)
      {
         // Each new character gets a fresh generation, which invalidates every addState stamp from
         // the previous character.
         if (++generation == Integer.MAX_VALUE)
            resetGenerations();
         // Characters below 64 are tested with the mask 1L << curChar. Codes 64 to 127 use curChar
         // & 63, and higher codes pick a charMasks word by bits 6 and 7 of the low byte.
         if (curChar < 64)
         {
            long l = 1L << curChar;
            do
            {
               switch (stateSet[--index])
               {
                  case 0 :
                     // Code 39 in state 0 queues nextStates[0..1], which are states 1 and 4,
                     // without dedup.
                     if (curChar == 39)
                        addStates(0, 1);
                     break;
                  case 1 :
                     if ((~0x8000000000L & l) != 0L)
                        addState(2);
                     break;
                  case 2 :
                     // State 2 followed by code 39 yields kind 19. The kind > 19 guard keeps the
                     // smallest kind number found on one character.
                     if (curChar == 39 && kind > 19)
                        kind = 19;
                     break;
                  case 3 :
                     if (curChar == 39)
                        addState(2);
                     break;
                  case 4 :
                     if (curChar == 39)
                        stateSet[stateCount++] = 3;
                     break;
               }
            }
            while (index != startsAt);
         }
         else if (curChar < 128)
         {
            long l = 1L << (curChar & 63);
            do
            {
               switch (stateSet[--index])
               {
                  case 1 :
                     // In the 64 to 127 branch, state 1 accepts any character and moves to state
                     // 2.
                     stateSet[stateCount++] = 2;
                     break;
               }
            }
            while (index != startsAt);
         }
         else
         {
            // For curChar 0x00E9 the low byte shifted right by 6 is 3, and charMasks[3] is all
            // ones, so state 1 accepts. For 0x0100 the low byte is 0 and charMasks[0] is zero, so
            // it is rejected.
            int hiByte = (int) (curChar & 0xff) >> 6;
            long l = 1L << (curChar & 63);
            do
            {
               switch (stateSet[--index])
               {
                  case 1 :
                     if ((charMasks[hiByte] & l) != 0L)
                        stateSet[stateCount++] = 2;
                     break;
               }
            }
            while (index != startsAt);
         }
         // A kind found on this character becomes the current match, with matchedPos set to that
         // character's zero-based index. Later, longer matches overwrite it.
         if (kind != Integer.MAX_VALUE)
         {
            matchedKind = kind;
            matchedPos = matchedLen;
            kind = Integer.MAX_VALUE;
         }
         matchedLen++;
         // Swaps the halves. Say two successors were added on the first character, so stateCount
         // is 7. Then index becomes 7, stateCount becomes 0 and startsAt becomes 5, and the next
         // pass reads slots 6 and 5 while writing from slot 0. If nothing was added, index equals
         // startsAt and the loop ends.
         if ((index = stateCount) == (startsAt = 5 - (stateCount = startsAt)))
            break;
         try
         {
            curChar = input.readChar();
         }
         catch (IOException ioe)
         {
            // End of input stops the loop. matchedLen then counts every character consumed, and
            // getNextToken compares it with matchedPos to back up.
            break;
         }
      }
      return matchedLen;
   }

   /** Runs the state machine of lexical state 1 after a literal match of
    * pos + 1 characters and keeps the longer of both matches. */
   private final int matchLongToken(int startState, int pos)
   {
      // Saves the literal match found by the scanners so it can be compared with what the NFA
      // finds.
      int old_matched_kind = matchedKind;
      int old_matched_pos = matchedPos;
      int seenUpto;
      // Rewinds to the token's first character. pos is the index of the last character the literal
      // scan read, so pos + 1 characters are backed up and the first is read again. seenUpto
      // remembers how far the literal scan got.
      input.backup(seenUpto = pos + 1);
      try
      {
         curChar = input.readChar();
      }
      catch (IOException ioe)
      {
         // This character was already read once, so a failure here is raised as an Error rather
         // than treated as end of input.
         throw new Error("Internal Error");
      }
      int matchedLen = 0;
      int startsAt = 0;
      // Uses the same two-half scheme as matchToken, with halves of 29 slots; stateSet has 58.
      stateCount = 29;
      int i = 1;
      stateSet[0] = startState;
      int kind = Integer.MAX_VALUE;
      for (;;)
      {
         if (++generation == Integer.MAX_VALUE)
            resetGenerations();
         if (curChar < 64)
         {
            long l = 1L << curChar;
            do
            {
               switch (stateSet[--i])
               {
                  case 0 :
                     // From state 0 one character can start several kinds at once. The kind > n
                     // guards keep the lowest kind number when more than one is accepted at the
                     // same length.
                     if ((0x3ff000000000000L & l) != 0L)
                     {
                        if (kind > 14)
                           kind = 14;
                        addStateRange(2, 5);
                     }
                     else if (curChar == 36)
                     {
                        if (kind > 20)
                           kind = 20;
                        addTwoStates(19, 20);
                     }
                     else if (curChar == 39)
                        addStateRange(6, 8);
                     else if (curChar == 46)
                        addState(1);
                     break;
                  case 1 :
                     if ((0x3ff000000000000L & l) != 0L)
                     {
                        if (kind > 15)
                           kind = 15;
                        addTwoStates(1, 2);
                     }
                     break;
                  case 2 :
                     break;
                  case 3 :
                     if ((0x280000000000L & l) != 0L)
                        addState(4);
                     break;
                  case 4 :
                     if ((0x3ff000000000000L & l) != 0L)
                     {
                        if (kind > 15)
                           kind = 15;
                        addState(4);
                     }
                     break;
                  case 5 :
                     if (curChar == 39)
                        addStateRange(6, 8);
                     break;
                  case 6 :
                     if ((~0x8000000000L & l) != 0L)
                        addStateRange(6, 8);
                     break;
                  case 7 :
                     if (curChar == 39)
                        addStateRange(9, 11);
                     break;
                  case 8 :
                     if (curChar == 39)
                        stateSet[stateCount++] = 7;
                     break;
                  case 9 :
                     if ((~0x8000000000L & l) != 0L)
                        addStateRange(9, 11);
                     break;
                  case 10 :
                     // Kind 17 completes when state 10 meets code 39.
                     if (curChar == 39 && kind > 17)
                        kind = 17;
                     break;
                  case 11 :
                     break;
                  case 12 :
                     break;
                  case 13 :
                     break;
                  case 14 :
                     break;
                  case 15 :
                     break;
                  case 16 :
                     break;
                  case 17 :
                     break;
                  case 18 :
                     break;
                  case 19 :
                     if (curChar == 36)
                     {
                        if (kind > 20)
                           kind = 20;
                        addTwoStates(19, 20);
                     }
                     break;
                  case 20 :
                     if ((0x3ff001000000000L & l) != 0L)
                     {
                        if (kind > 20)
                           kind = 20;
                        addState(20);
                     }
                     break;
                  case 21 :
                     if ((0x3ff000000000000L & l) != 0L)
                     {
                        if (kind > 14)
                           kind = 14;
                        addStateRange(2, 5);
                     }
                     break;
                  case 22 :
                     if ((0x3ff000000000000L & l) != 0L)
                     {
                        if (kind > 14)
                           kind = 14;
                        addState(22);
                     }
                     break;
                  case 23 :
                     if (curChar == 46)
                     {
                        if (kind > 15)
                           kind = 15;
                        addTwoStates(24, 25);
                     }
                     break;
                  case 24 :
                     if ((0x3ff000000000000L & l) != 0L)
                     {
                        if (kind > 15)
                           kind = 15;
                        addTwoStates(24, 25);
                     }
                     break;
                  case 25 :
                     break;
                  case 26 :
                     if ((0x280000000000L & l) != 0L)
                        addState(27);
                     break;
                  case 27 :
                     if ((0x3ff000000000000L & l) != 0L)
                     {
                        if (kind > 15)
                           kind = 15;
                        addState(27);
                     }
                     break;
                  case 28 :
                     if ((0x3ff000000000000L & l) != 0L)
                     {
                        if (kind > 15)
                           kind = 15;
                        addStateRange(12, 15);
                     }
                     break;
               }
            }
            while (i != startsAt);
         }
         else if (curChar < 128)
         {
            long l = 1L << (curChar & 63);
            do
            {
               switch (stateSet[--i])
               {
                  case 0 :
                     if ((0x7fffffe87fffffeL & l) != 0L)
                     {
                        if (kind > 20)
                           kind = 20;
                        addTwoStates(19, 20);
                     }
                     // These successors are written directly into stateSet, skipping the
                     // generation check.
                     if ((0x4000000040L & l) != 0L)
                        stateSet[stateCount++] = 17;
                     else if ((0x10000000100000L & l) != 0L)
                        stateSet[stateCount++] = 13;
                     break;
                  case 1 :
                     break;
                  case 2 :
                     if ((0x2000000020L & l) != 0L)
                        addStates(16, 17);
                     break;
                  case 3 :
                     break;
                  case 4 :
                     break;
                  case 5 :
                     break;
                  case 6 :
                     addStateRange(6, 8);
                     break;
                  case 7 :
                     break;
                  case 8 :
                     break;
                  case 9 :
                     addStateRange(9, 11);
                     break;
                  case 10 :
                     break;
                  case 11 :
                     // Kind 18 completes in state 11, again keeping the lower number if a smaller
                     // kind was already set on this character.
                     if ((0x2000000020L & l) != 0L && kind > 18)
                        kind = 18;
                     break;
                  case 12 :
                     if ((0x20000000200000L & l) != 0L)
                        addState(11);
                     break;
                  case 13 :
                     if ((0x4000000040000L & l) != 0L)
                        stateSet[stateCount++] = 12;
                     break;
                  case 14 :
                     if ((0x10000000100000L & l) != 0L)
                        stateSet[stateCount++] = 13;
                     break;
                  case 15 :
                     if ((0x8000000080000L & l) != 0L)
                        addState(11);
                     break;
                  case 16 :
                     if ((0x100000001000L & l) != 0L)
                        stateSet[stateCount++] = 15;
                     break;
                  case 17 :
                     if ((0x200000002L & l) != 0L)
                        stateSet[stateCount++] = 16;
                     break;
                  case 18 :
                     if ((0x4000000040L & l) != 0L)
                        stateSet[stateCount++] = 17;
                     break;
                  case 19 :
                     if ((0x7fffffe87fffffeL & l) != 0L)
                     {
                        if (kind > 20)
                           kind = 20;
                        addTwoStates(19, 20);
                     }
                     break;
                  case 20 :
                     if ((0x7fffffe87fffffeL & l) != 0L)
                     {
                        if (kind > 20)
                           kind = 20;
                        addState(20);
                     }
                     break;
                  case 21 :
                     break;
                  case 22 :
                     break;
                  case 23 :
                     break;
                  case 24 :
                     break;
                  case 25 :
                     if ((0x2000000020L & l) != 0L)
                        addStates(18, 19);
                     break;
                  case 26 :
                     break;
                  case 27 :
                     break;
                  case 28 :
                     break;
               }
            }
            while (i != startsAt);
         }
         else
         {
            // Above code 127, only states 6 and 9 continue, and only for characters whose low byte
            // selects an all-ones charMasks word.
            int hiByte = (int) (curChar & 0xff) >> 6;
            long l = 1L << (curChar & 63);
            do
            {
               switch (stateSet[--i])
               {
                  case 6 :
                     if ((charMasks[hiByte] & l) != 0L)
                        addStateRange(6, 8);
                     break;
                  case 9 :
                     if ((charMasks[hiByte] & l) != 0L)
                        addStateRange(9, 11);
                     break;
               }
            }
            while (i != startsAt);
         }
         if (kind != Integer.MAX_VALUE)
         {
            matchedKind = kind;
            matchedPos = matchedLen;
            kind = Integer.MAX_VALUE;
         }
         matchedLen++;
         // Swaps the 29-slot halves and stops when the last character added no states.
         if ((i = stateCount) == (startsAt = 29 - (stateCount = startsAt)))
            break;
         try
         {
            curChar = input.readChar();
         }
         catch (IOException ioe)
         {
            break;
         }
      }
      // The NFA found a strictly longer match than the literal scan. Its kind and length win, and
      // the stream already sits after what it consumed.
      if (matchedPos > old_matched_pos)
         return matchedLen;
      // Otherwise the literal scan may have read further than the NFA. Say it read 2 characters
      // (seenUpto 2) and the NFA stopped after 1: current_pos is 2 and skip is 1, so one character
      // is read again to put the stream back where the literal scan left it.
      int current_pos = Math.max(matchedLen, seenUpto);
      if (matchedLen < current_pos)
      {
         int skip = current_pos - Math.min(matchedLen, seenUpto);
         do
         {
            if (skip-- <= 0)
               break;
            try
            {
               curChar = input.readChar();
            }
            catch (IOException ioe)
            {
               throw new Error("Internal Error : Please send a bug report.");
            }
         }
         while (true);
      }
      // The longer match wins; at equal length the smaller kind number is kept.
      if (matchedPos < old_matched_pos)
      {
         matchedKind = old_matched_kind;
         matchedPos = old_matched_pos;
      }
      else if (matchedPos == old_matched_pos && matchedKind > old_matched_kind)
         matchedKind = old_matched_kind;
      // getNextToken treats current_pos as the number of characters consumed when it backs up.
      return current_pos;
   }

   /**
    * Lexical state 0 has no literal fast path, so every token goes straight to matchToken from
    * state 0 with nothing consumed yet.
    */
   private final int scanDefault()
   {
      switch (curChar)
      {
         default :
            return matchToken(0, 0);
      }
   }

   /**
    * Single-character operators set a provisional match at index 0, since matchedPos was zeroed by
    * getNextToken, and then let matchLongToken look for something longer. Characters that can
    * begin a longer literal pass a bitmask of candidate kinds to scanKeywordPrefix. Letters are
    * matched in both cases.
    */
   private final int scanPunctuation()
   {
      switch (curChar)
      {
         case '\t' :
            matchedKind = 4;
            return matchLongToken(0, 0);
         case '\n' :
            matchedKind = 2;
            return matchLongToken(0, 0);
         case '\r' :
            matchedKind = 3;
            return matchLongToken(0, 0);
         case ' ' :
            matchedKind = 1;
            return matchLongToken(0, 0);
         case '(' :
            matchedKind = 30;
            return matchLongToken(0, 0);
         case ')' :
            matchedKind = 31;
            return matchLongToken(0, 0);
         case '*' :
            matchedKind = 32;
            return matchLongToken(0, 0);
         case '+' :
            matchedKind = 34;
            return matchLongToken(0, 0);
         case ',' :
            matchedKind = 36;
            return matchLongToken(0, 0);
         case '-' :
            matchedKind = 35;
            return matchLongToken(0, 0);
         case '.' :
            matchedKind = 23;
            return matchLongToken(0, 0);
         case '/' :
            matchedKind = 33;
            return matchLongToken(0, 0);
         case '<' :
            matchedKind = 24;
            // 570425344L has bits 25 and 29 set. The '=' and '>' branches of scanKeywordPrefix
            // test exactly those bits to upgrade kind 24 to kind 25 or kind 29.
            return scanKeywordPrefix(570425344L);
         case '=' :
            matchedKind = 28;
            return matchLongToken(0, 0);
         case '>' :
            matchedKind = 26;
            // 134217728L is bit 27 alone, so a following '=' upgrades kind 26 to kind 27.
            return scanKeywordPrefix(134217728L);
         case 'A' :
         case 'a' :
            return scanKeywordPrefix(32L);
         case 'B' :
         case 'b' :
            return scanKeywordPrefix(64L);
         case 'E' :
         case 'e' :
            return scanKeywordPrefix(8192L);
         case 'I' :
         case 'i' :
            // 384L has bits 7 and 8 set. A second character 'n' then records kind 7, and 's'
            // records kind 8.
            return scanKeywordPrefix(384L);
         case 'L' :
         case 'l' :
            return scanKeywordPrefix(512L);
         case 'N' :
         case 'n' :
            // 3072L has bits 10 and 11 set. 'o' then 't' leads to kind 10, and 'u', 'l', 'l' leads
            // to kind 11.
            return scanKeywordPrefix(3072L);
         case 'O' :
         case 'o' :
            return scanKeywordPrefix(4096L);
         default :
            return matchLongToken(0, 0);
      }
   }

   /**
    * Bit n of key means token kind n is still possible after the characters read so far. Each
    * further character either records a completed kind, setting matchedPos to that character's
    * index, or narrows the mask and moves to the next scanner. Every path ends in matchLongToken
    * with the index of the last character read, so the NFA can still claim a longer match.
    */
   private final int scanKeywordPrefix(long key)
   {
      try
      {
         curChar = input.readChar();
      }
      catch (IOException ioe)
      {
         // End of input right after the first character: only a provisional match from
         // scanPunctuation can stand.
         return matchLongToken(0, 0);
      }
      switch (curChar)
      {
         case '=' :
            if ((key & 0x2000000L) != 0L)
            {
               matchedKind = 25;
               matchedPos = 1;
            }
            else if ((key & 0x8000000L) != 0L)
            {
               matchedKind = 27;
               matchedPos = 1;
            }
            break;
         case '>' :
            if ((key & 0x20000000L) != 0L)
            {
               matchedKind = 29;
               matchedPos = 1;
            }
            break;
         case 'E' :
         case 'e' :
            return scanKeywordSecond(key, 64L);
         case 'I' :
         case 'i' :
            return scanKeywordSecond(key, 512L);
         case 'N' :
         case 'n' :
            // A key with bit 7 completes kind 7 here, but scanning continues with the mask
            // narrowed to bit 5. For example, 'a' gives key 32, so 'n' records nothing and keeps
            // bit 5, and a following 'd' records kind 5 at index 2.
            if ((key & 0x80L) != 0L)
            {
               matchedKind = 7;
               matchedPos = 1;
            }
            return scanKeywordSecond(key, 32L);
         case 'O' :
         case 'o' :
            return scanKeywordSecond(key, 1024L);
         case 'R' :
         case 'r' :
            if ((key & 0x1000L) != 0L)
            {
               matchedKind = 12;
               matchedPos = 1;
            }
            break;
         case 'S' :
         case 's' :
            if ((key & 0x100L) != 0L)
            {
               matchedKind = 8;
               matchedPos = 1;
            }
            return scanKeywordSecond(key, 8192L);
         case 'U' :
         case 'u' :
            return scanKeywordSecond(key, 2048L);
      }
      // No continuation, so the NFA takes over with index 1 as the last literal character.
      return matchLongToken(0, 1);
   }

   /**
    * mutator lists the kinds this character can continue. A zero intersection with key means the
    * second character ended every candidate, so the NFA runs with index 1.
    */
   private final int scanKeywordSecond(long key, long mutator)
   {
      long sub;
      if ((sub = mutator & key) == 0L)
         return matchLongToken(0, 1);
      try
      {
         curChar = input.readChar();
      }
      catch (IOException ioe)
      {
         return matchLongToken(0, 1);
      }
      switch (curChar)
      {
         case 'C' :
         case 'c' :
            return scanKeywordThird(sub, 8192L);
         case 'D' :
         case 'd' :
            if ((sub & 0x20L) != 0L)
            {
               matchedKind = 5;
               matchedPos = 2;
            }
            break;
         case 'K' :
         case 'k' :
            return scanKeywordThird(sub, 512L);
         case 'L' :
         case 'l' :
            return scanKeywordThird(sub, 2048L);
         case 'T' :
         case 't' :
            if ((sub & 0x400L) != 0L)
            {
               matchedKind = 10;
               matchedPos = 2;
            }
            // After 'n' and 'o', the sub is 1024, so 't' records kind 10. The intersection with 64
            // is zero, so scanKeywordThird returns straight to matchLongToken(0, 2).
            return scanKeywordThird(sub, 64L);
      }
      return matchLongToken(0, 2);
   }

   /**
    * Same scheme for the character at index 3: a zero intersection hands over with index 2.
    */
   private final int scanKeywordThird(long key, long mutator)
   {
      long sub;
      if ((sub = mutator & key) == 0L)
         return matchLongToken(0, 2);
      try
      {
         curChar = input.readChar();
      }
      catch (IOException ioe)
      {
         return matchLongToken(0, 2);
      }
      switch (curChar)
      {
         case 'A' :
         case 'a' :
            return scanKeywordFourth(sub, 8192L);
         case 'E' :
         case 'e' :
            if ((sub & 0x200L) != 0L)
            {
               matchedKind = 9;
               matchedPos = 3;
            }
            break;
         case 'L' :
         case 'l' :
            if ((sub & 0x800L) != 0L)
            {
               matchedKind = 11;
               matchedPos = 3;
            }
            break;
         case 'W' :
         case 'w' :
            return scanKeywordFourth(sub, 64L);
      }
      return matchLongToken(0, 3);
   }

   /**
    * Only bits 6 and 13 can reach this scanner, through 'w' or 'a' at index 3.
    */
   private final int scanKeywordFourth(long key, long mutator)
   {
      long sub;
      if ((sub = mutator & key) == 0L)
         return matchLongToken(0, 3);
      try
      {
         curChar = input.readChar();
      }
      catch (IOException ioe)
      {
         return matchLongToken(0, 3);
      }
      switch (curChar)
      {
         case 'E' :
         case 'e' :
            return scanKeywordFifth(sub, 64L);
         case 'P' :
         case 'p' :
            return scanKeywordFifth(sub, 8192L);
      }
      return matchLongToken(0, 4);
   }

   private final int scanKeywordFifth(long key, long mutator)
   {
      long sub;
      if ((sub = mutator & key) == 0L)
         return matchLongToken(0, 4);
      try
      {
         curChar = input.readChar();
      }
      catch (IOException ioe)
      {
         return matchLongToken(0, 4);
      }
      switch (curChar)
      {
         // This 'e' completes kind 13 at index 5, the six letters e, s, c, a, p, e starting from
         // key 8192L. kindToState then moves the lexer to state 0.
         case 'E' :
            if ((sub & 0x2000L) != 0L)
            {
               matchedKind = 13;
               matchedPos = 5;
            }
            return scanKeywordSixth(sub, 64L);
         case 'e' :
            if ((sub & 0x2000L) != 0L)
            {
               matchedKind = 13;
               matchedPos = 5;
            }
            return scanKeywordSixth(sub, 64L);
      }
      return matchLongToken(0, 5);
   }

   /**
    * Only bit 6 can reach here. An 'n' at index 6 records kind 6, the seven letters b, e, t, w, e,
    * e, n traced from key 64L.
    */
   private final int scanKeywordSixth(long key, long mutator)
   {
      long sub;
      if ((sub = mutator & key) == 0L)
         return matchLongToken(0, 5);
      try
      {
         curChar = input.readChar();
      }
      catch (IOException ioe)
      {
         return matchLongToken(0, 5);
      }
      switch (curChar)
      {
         case 'N' :
            if ((sub & 0x40L) != 0L)
            {
               matchedKind = 6;
               matchedPos = 6;
            }
            break;
         case 'n' :
            if ((sub & 0x40L) != 0L)
            {
               matchedKind = 6;
               matchedPos = 6;
            }
            break;
      }
      return matchLongToken(0, 6);
   }

   /**
    * Records kind at index iter, reads one more character and continues in matchToken from state.
    * At end of input it returns iter + 1, so the recorded match covers exactly what was read.
    */
   private final int matchAndRestart(int iter, int kind, int state)
   {
      matchedKind = kind;
      matchedPos = iter;
      try
      {
         curChar = input.readChar();
      }
      catch (IOException ioe)
      {
         return iter + 1;
      }
      return matchToken(state, iter + 1);
   }

   /**
    * Starts matchToken at the state from nextStateFor, counting pos + 1 characters as already
    * read.
    */
   private final int matchWithMask(int pos, long mask)
   {
      return matchToken(nextStateFor(pos, mask), pos + 1);
   }

   /**
    * Records kind at index iter and reports iter + 1 characters consumed without reading further.
    */
   private final int recordMatch(int iter, int kind)
   {
      matchedKind = kind;
      matchedPos = iter;
      return iter + 1;
   }

   /**
    * Has only a default branch, so it returns -1 for every pos and mask.
    */
   private final int nextStateFor(int pos, long mask)
   {
      switch (pos)
      {
         default :
            return -1;
      }
   }

   /**
    * Indexed by bits 6 and 7 of a character's low byte in the branches for codes of 128 and above.
    * Words 2 and 3 are all ones, so only low bytes from 128 to 255 pass.
    */
   static final long[] charMasks = { 0, 0, -1, -1 };

   /**
    * Successor lists addressed by index ranges in addStates and addStateRange. For example,
    * indexes 2 to 5 hold states 22, 23, 25 and 28.
    */
   static final int[] nextStates = { 1, 4, 22, 23, 25, 28, 6, 8, 10, 8, 9, 10,
                                     23, 24, 25, 28, 3, 4, 26, 27 };

   /**
    * Indexed by token kind. A null entry makes makeToken use the matched input text as the image.
    */
   public static final String[] tokenImages = {
      "", null, null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null, null, null, null,
      ".", "<", "<=", ">", ">=", "=", "<>",
      "(", ")", "*", "/", "+", "-", ","
   };

   /**
    * Indexed by lexical state number: state 0 is named S1, and state 1, the starting state, is
    * named DEFAULT.
    */
   public static final String[] lexStateNames = {
      "S1", "DEFAULT"
   };

   public static final int[] kindToState = {
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
      -1, 0, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1,
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
      -1
   };

   /**
    * One 64-bit word, read at index kind >> 6 and bit kind & 63, so it covers kinds 0 to 63.
    */
   static final long[] skipKindMask = { 137432596449L };

   static final long[] keywordMask = { 30L };

   private CharStream input;

   /**
    * One generation stamp for each NFA state from 0 to 28.
    */
   private final int[] stateSeen = new int[29];

   /**
    * Two alternating halves: 5 slots each in matchToken and 29 each in matchLongToken.
    */
   private final int[] stateSet = new int[58];

   /**
    * The last character read, shared by all scanners. Each one tests it before fetching the next.
    */
   protected char curChar;
   int lexState;
   int defaultLexState;
   int stateCount;
   /**
    * Changes once per character in the NFA loops; stateSeen entries equal to it mark states
    * already added for that character.
    */
   int generation;
   /**
    * Zero-based index, within the current token, of the last character of the best match.
    */
   int matchedPos;
   /**
    * The kind of the best match so far; Integer.MAX_VALUE means none.
    */
   int matchedKind;

   {
      // Instance initializers run before constructor bodies, so both the current and the default
      // lexical state start at 1.
      lexState = defaultLexState = 1;
   }
}
