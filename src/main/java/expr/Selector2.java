package expr;

import javax.jms.Message;

/** Decides whether a {@link Message} matches a selector expression. */
public interface Selector2
{

   /** Query the user-supplied text of this selector.
    * Use this method to supply a meaningful error to clients when their
    * selection wasn't recognized. */
   public String getSelectorText();

   /** Returns whether the given message matches this selector. */
   public boolean matches(Message message);

}
