/*
 * Callback for refreshing displayed text; RootAgentPanel implements it.
 */
package centrally;

public interface SetTextCall {
	public void setText();
}
