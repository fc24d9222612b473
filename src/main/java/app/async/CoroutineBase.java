/*
 * Package-private abstract base that adds nothing to the shared slot type it extends.
 */
package app.async;

import shared.AbstractSlot;

abstract class CoroutineBase extends AbstractSlot {
}
