package it.ralvanex.ca.utils;

import java.util.Set;

import org.reflections.Reflections;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

/**
 * Class-path scan of one package, to find the classes that extend a type
 */
public class Rebound {

	private final Reflections reflections;

	/**
	 * @param packageName the package to scan, sub-packages included
	 * @param classLoader the class loader that loads the package
	 */
	public Rebound(String packageName, ClassLoader classLoader) {
		reflections = new Reflections(new ConfigurationBuilder()
				.forPackage(packageName, classLoader)
				.addClassLoaders(classLoader)
				.filterInputsBy(new FilterBuilder().includePackage(packageName)));
	}

	/**
	 * @return the classes of the package that extend (or implement) the type
	 */
	public <T> Set<Class<? extends T>> getSubClassesOf(Class<T> type) {
		return reflections.getSubTypesOf(type);
	}
}
