/*
 * Stand-in for the outside test helper com.milavel.aqueduct.testhelper.ExceptionPump, written
 * from its callers: a Pump, started at once, whose reading fails.
 */
package com.milavel.aqueduct.testhelper;

import com.milavel.aqueduct.pipedream.Pump;
import com.milavel.exception.HotPotato;

import java.io.InputStream;
import java.io.OutputStream;

public class ExceptionPump extends Pump {

    public ExceptionPump(InputStream in) {
        setInputStream(in);
        start();
    }

    public void run(InputStream in, OutputStream out) throws HotPotato {
        throw new HotPotato("ExceptionPump fails by design");
    }
}
