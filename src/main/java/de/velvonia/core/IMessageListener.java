package de.velvonia.core;

import java.awt.Component;

/**<p>Handed in by the host: receives errors and anchors dialogs.
 */
public interface IMessageListener
{
	void handle(Exception e);

	Component getParentComp();
}
