// Stand-in for the 52North WPS server's part of an Execute request. It loads a process class by name,
// binds each name=value argument by the class that the process's getInputDataType names (a literal
// string, or a ReferencedEnvelope from minx,miny,maxx,maxy; a name may repeat, giving a list), calls
// run and prints each output. A class that is not a process has its main called with the arguments.
// The WPS location is the system property catalina.base.
package stubs;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.n52.wps.io.data.GenericFileData;
import org.n52.wps.io.data.IData;
import org.n52.wps.io.data.binding.literal.LiteralStringBinding;
import org.n52.wps.server.AbstractAlgorithm;

public class WpsHost {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: WpsHost CLASS [name=value ...]");
            System.exit(2);
        }
        Class<?> type = Class.forName(args[0]);
        String[] arguments = Arrays.copyOfRange(args, 1, args.length);
        if (!AbstractAlgorithm.class.isAssignableFrom(type)) {
            type.getMethod("main", String[].class).invoke(null, (Object) arguments);
            System.exit(0);
        }
        // a process may redirect System.out while it runs
        PrintStream out = System.out;
        AbstractAlgorithm process = (AbstractAlgorithm) type.getDeclaredConstructor().newInstance();
        Map<String, IData> outputs = null;
        try {
            outputs = process.run(bindInputs(process, arguments));
        } catch (RuntimeException e) {
            out.println("ExceptionReport: " + e.getMessage());
            System.exit(1);
        }
        for (Map.Entry<String, IData> output : outputs.entrySet()) {
            out.println(output.getKey() + ":");
            Object payload = output.getValue().getPayload();
            if (payload instanceof GenericFileData) {
                out.write(((GenericFileData) payload).getDataStream().readAllBytes());
            } else {
                out.println(payload);
            }
        }
        out.flush();
        System.exit(0);
    }

    /** Binds name=value arguments as the server does for an Execute of the process. */
    public static Map<String, List<IData>> bindInputs(AbstractAlgorithm process, String... arguments) {
        Map<String, List<IData>> inputData = new LinkedHashMap<>();
        for (String argument : arguments) {
            int eq = argument.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("Input is not name=value: " + argument);
            }
            String id = argument.substring(0, eq);
            inputData.computeIfAbsent(id, k -> new ArrayList<>())
                    .add(bind(process.getInputDataType(id), argument.substring(eq + 1)));
        }
        return inputData;
    }

    private static IData bind(Class<?> type, String value) {
        if (type == LiteralStringBinding.class) {
            return new LiteralStringBinding(value);
        }
        if (type == ReferencedEnvelope.class) {
            // minx,miny,maxx,maxy
            String[] bounds = value.split(",");
            ReferencedEnvelope envelope = new ReferencedEnvelope(Double.parseDouble(bounds[0]),
                    Double.parseDouble(bounds[2]), Double.parseDouble(bounds[1]), Double.parseDouble(bounds[3]));
            return () -> envelope;
        }
        throw new IllegalArgumentException("No binding for input type " + type);
    }
}
