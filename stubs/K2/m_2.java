// Stand-in for the Flutter engine's method-call handler: answers each call sent on its channel.
package K2;

import C0.c;
import J2.n;

public interface m_2 {
    void T(c call, n result);
}
