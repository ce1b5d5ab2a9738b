/* Stand-in for the Moqui framework (stubs/): the host; loads component directories (conf, entity, service and data files). */
package org.moqui.impl.context;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.moqui.context.ExecutionContext;
import org.moqui.context.ResourceFacade;
import org.moqui.impl.entity.EntityFacadeImpl;
import org.moqui.util.MNode;

public class ExecutionContextFactoryImpl {

    private final EntityFacadeImpl entity = new EntityFacadeImpl();
    private final ResourceFacade resource = new ResourceFacade();
    private final Map<String, MNode> serviceDefinitions = new HashMap<>();
    private MNode confXmlRoot;

    /** Loads each component directory: its MoquiDefaultConf.xml, then entity/, service/ and data/ of all of them in turn. */
    public ExecutionContextFactoryImpl(File... componentDirs) {
        for (File dir : componentDirs) {
            File conf = new File(dir, "MoquiDefaultConf.xml");
            // A later component's MoquiDefaultConf.xml replaces an earlier one outright, where
            // Moqui merges its conf files.
            if (conf.exists()) confXmlRoot = MNode.parse(conf);
            xmlFiles(new File(dir, "entity")).forEach(file -> entity.loadEntityFile(file.toFile()));
        }
        for (File dir : componentDirs) {
            Path serviceDir = new File(dir, "service").toPath();
            for (Path file : xmlFiles(serviceDir.toFile())) {
                String path = serviceDir.relativize(file).toString().replace(File.separatorChar, '.').replaceFirst("\\.xml$", "");
                for (MNode service : MNode.parse(file.toFile()).children("service")) {
                    String noun = service.attribute("noun");
                    serviceDefinitions.put(path + "." + service.attribute("verb") + (noun == null ? "" : "#" + noun), service);
                }
            }
        }
        for (File dir : componentDirs) xmlFiles(new File(dir, "data")).forEach(file -> entity.loadDataFile(file.toFile()));
    }

    private static List<Path> xmlFiles(File dir) {
        if (!dir.isDirectory()) return List.of();
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            return paths.filter(path -> path.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ExecutionContext getExecutionContext() {
        // Each call makes a new context, where Moqui returns the one bound to the current thread.
        return new ExecutionContext(this);
    }

    public EntityFacadeImpl getEntity() {
        return entity;
    }

    public ResourceFacade getResource() {
        return resource;
    }

    public MNode getServiceDefinition(String serviceName) {
        return serviceDefinitions.get(serviceName);
    }

    public MNode getConfXmlRoot() {
        return confXmlRoot;
    }

    /** Shiro's matcher for the hash type (SHA-256 when none), hex or base64 stored. */
    public HashedCredentialsMatcher getCredentialsMatcher(String hashType, boolean isBase64) {
        HashedCredentialsMatcher matcher = new HashedCredentialsMatcher(hashType == null ? "SHA-256" : hashType);
        matcher.setStoredCredentialsHexEncoded(!isBase64);
        return matcher;
    }
}
